import java.net.ServerSocket;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host, in this JVM, from the shipped jad. */
class Host {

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
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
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

	/** Waits for n more frames. */
	static void frames(int n) throws Exception {
		int end = AgesBase.commonCounter + n;
		for (int i = 0; i < 400 + 40 * n && AgesBase.commonCounter < end; i++)
			Thread.sleep(10);
		if (AgesBase.commonCounter < end)
			throw new AssertionError("frames stopped at " + AgesBase.commonCounter);
	}

	/** Waits, up to 30 s, for the game to reach a game_mode. */
	static void until(int mode) throws Exception {
		for (int i = 0; i < 1000 && AgesBase.game_mode != mode; i++)
			frames(1);
		if (AgesBase.game_mode != mode)
			throw new AssertionError("game_mode " + AgesBase.game_mode + ", not " + mode);
	}

	/** One push of a key, seen by the game in one frame. */
	static void press(int keyCode) throws Exception {
		AgesBase.canvas.keyPressed(keyCode);
		AgesBase.canvas.keyReleased(keyCode);
		frames(2);
	}
}
