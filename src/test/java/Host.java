import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host, in this JVM, from the shipped jad. */
class Host {

	static String rms = "memory";

	/** A loopback port that nothing listens on. */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Starts the MIDlet with the subscription request sent to the given loopback port. */
	static void start(int proxyPort) throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
				"PuyoPuyo2", "--propertiesjad", "PuyoPuyo2.jad"});
		frames(2);
	}

	/** Starts the MIDlet and steps behind the subscription check, as the tests' own act. */
	static void startBehindCheck() throws Exception {
		start(freePort());
		until(15);
		AgesBase.game_mode = 1;
		until(2);
	}

	/** Starts the MIDlet, then stops its frame loop: the test draws each frame itself. */
	static Graphics startStopped() throws Exception {
		start(freePort());
		until(15);
		AgesBase.thread = null;
		Thread.sleep(100);
		return AgesBase.gc = Image.createImage(176, 220).getGraphics();
	}

	/** Waits for n more frames. */
	static void frames(int n) throws Exception {
		int end = AgesBase.commonCounter + n;
		for (int i = 0; i < 400 + 40 * n && AgesBase.commonCounter < end; i++)
			Thread.sleep(10);
		if (AgesBase.commonCounter < end)
			throw new AssertionError("frames stopped at " + AgesBase.commonCounter);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits, up to 1000 frames, for a condition; false when it never held. */
	static boolean waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.holds(); i++)
			frames(1);
		return condition.holds();
	}

	/** Waits for the game to reach a game_mode. */
	static void until(int mode) throws Exception {
		if (!waitFor(() -> AgesBase.game_mode == mode))
			throw new AssertionError("game_mode " + AgesBase.game_mode + ", not " + mode);
	}

	/** Waits for Game_Main's stat_cnt. */
	static void untilStat(int stat) throws Exception {
		if (!waitFor(() -> num(PuyoPuyo2.class, "stat_cnt") == stat))
			throw new AssertionError("stat_cnt " + num(PuyoPuyo2.class, "stat_cnt") + ", not " + stat
					+ ", game_mode " + AgesBase.game_mode);
	}

	/** From the title: Play, then the roulette, the introduction and START to the match. */
	static void play() throws Exception {
		press('5');
		press('5');
		fight();
	}

	/** From the tower: stops the roulette, skips the introduction and waits for the match. */
	static void fight() throws Exception {
		waitFor(() -> num(PuyoPuyo2.class, "stat_cnt") != 0);
		if (num(PuyoPuyo2.class, "stat_cnt") == 1)	// the last level does not spin
			press('5');
		untilStat(4);
		press('5');
		untilStat(6);
		frames(2);
	}

	static Field side(int i) throws Exception {
		return ((Field[]) get(PuyoPuyo2.class, "field"))[i];
	}

	/**
	 * Ends the match with the given side losing: fills its empty cells below the top row with
	 * ojama, so that its pair lands and the next is blocked, then confirms the result once scored.
	 */
	static void lose(int side) throws Exception {
		int[][] cells = (int[][]) get(side(side), "field");
		for (int at = 17; at < 112; at++)
			if (cells[at][0] == -1)
				cells[at][0] = 5;
		untilStat(7);
		waitFor(() -> (Boolean) get(PuyoPuyo2.class, "my_scoref"));
		press('5');
	}

	/** The host's display: keys reach the canvas through its event queue, between frames. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletContext(AgesBase.midlet).getMIDletAccess().getDisplayAccess();
	}

	/** One push of a key, seen by the game in one frame; waits for that frame and the next. */
	static void press(int keyCode) throws Exception {
		push(keyCode);
		frames(3);
	}

	/** Pushes a key; true when the MIDlet has ended. */
	static boolean ends(int keyCode) throws Exception {
		push(keyCode);
		Thread.sleep(300);
		return MIDletBridge.getMIDletContext(AgesBase.midlet) == null;
	}

	private static void push(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** A field of the game's, static when owner is a class. */
	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	static int num(Object owner, String name) throws Exception {
		return (Integer) get(owner, name);
	}

	static Object call(Object owner, String name, Object... args) throws Exception {
		for (Method m : type(owner).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(owner, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static java.lang.reflect.Field field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = type(owner).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Class<?> type(Object owner) {
		return owner instanceof Class ? (Class<?>) owner : owner.getClass();
	}
}
