import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuyoPuyo2RulesTest {

	@BeforeClass
	public static void host() throws Exception {
		Host.startStopped();
	}

	private static boolean[] beaten() throws Exception {
		return (boolean[]) Host.get(PuyoPuyo2.class, "clear_enemy");
	}

	/** A match about to be scored at the given level, with no points before it. */
	private static void match(int level, int rest, int exp) throws Exception {
		Host.set(PuyoPuyo2.class, "nowLevel", level);
		Host.set(PuyoPuyo2.class, "rest", rest);
		Host.set(PuyoPuyo2.class, "exp", exp);
		Host.set(PuyoPuyo2.class, "add_exp", 0);
		Host.set(PuyoPuyo2.class, "b_my_score", 0);
		Host.set(PuyoPuyo2.class, "my_scoref", false);
		Arrays.fill(beaten(), false);
	}

	private static void assertTower(int level, int rest, int exp) throws Exception {
		assertEquals("level", level, Host.num(PuyoPuyo2.class, "nowLevel"));
		assertEquals("rest", rest, Host.num(PuyoPuyo2.class, "rest"));
		assertEquals("exp", exp, Host.num(PuyoPuyo2.class, "exp"));
	}

	@Test
	public void levelUpCarriesTheOvershoot() throws Exception {
		match(0, 15000, 0);
		PuyoPuyo2.totalScore(16000, true);
		assertTower(1, 19000, 16000);
		PuyoPuyo2.totalScore(90000, true);
		assertTower(1, 19000, 16000);

		match(0, 15000, 0);
		PuyoPuyo2.totalScore(40000, true);
		assertTower(1, 1, 40000);
		Host.set(PuyoPuyo2.class, "my_scoref", false);
		Host.set(PuyoPuyo2.class, "b_my_score", 40000);
		PuyoPuyo2.totalScore(41000, true);
		assertTower(2, 14000, 41000);
	}

	@Test
	public void lossLeavesRestAtOne() throws Exception {
		match(0, 500, 0);
		PuyoPuyo2.totalScore(800, false);
		assertTower(0, 1, 499);
	}

	@Test
	public void wholeClassBeatenJumpsABandAndLevelFourWinEnds() throws Exception {
		match(1, 20000, 15000);
		Arrays.fill(beaten(), 5, 9, true);
		PuyoPuyo2.totalScore(1000, true);
		assertTower(2, 20000, 35000);

		match(4, 1, 0);
		PuyoPuyo2.totalScore(1000, true);
		assertEquals(5, Host.num(PuyoPuyo2.class, "nowLevel"));
	}

	@Test
	public void rankingKeepsFiveInOrderWithoutTiesOrZero() throws Exception {
		int[] best = (int[]) Host.get(PuyoPuyo2.class, "hi_score");
		int[][] cases = {{500, 400, 300, 200, 100, 350, 500, 400, 350, 300, 200},
				{500, 400, 300, 200, 100, 100, 500, 400, 300, 200, 100},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{5, 4, 3, 2, 1, 9, 9, 5, 4, 3, 2}};
		for (int[] c : cases) {
			System.arraycopy(c, 0, best, 0, 5);
			Host.set(PuyoPuyo2.class, "my_score", c[5]);
			PuyoPuyo2.MyRanking();
			assertArrayEquals(Arrays.copyOfRange(c, 6, 11), best);
		}
	}

	@Test
	public void bothFieldsGetTheSamePairsFromTheRing() throws Exception {
		Arrays.fill((boolean[]) Host.get(PuyoPuyo2.class, "next_flag"), false);
		Field player = new Field((short) 0, (short) 27, 0);
		Field cpu = new Field((short) 90, (short) 27, 1);
		for (int i = 0; i < 20; i++) {
			player.init(10, 0, null);
			cpu.init(10, 0, null);
			assertArrayEquals((int[]) Host.get(player, "next_col"), (int[]) Host.get(cpu, "next_col"));
			assertArrayEquals((int[]) Host.get(player, "next2_col"), (int[]) Host.get(cpu, "next2_col"));
		}
		assertEquals(0, PuyoPuyo2.get_next(127, new int[2]));
	}

	@Test
	public void rouletteNeverStopsOnABeatenEnemy() throws Exception {
		for (int i = 0; i < 20; i++) {
			match(0, 15000, 0);
			Arrays.fill(beaten(), 0, 4, true);
			Host.set(PuyoPuyo2.class, "class_clear", 0);
			Host.set(PuyoPuyo2.class, "enemyNo", 0);
			Host.set(PuyoPuyo2.class, "roulette_speed", 0);
			AgesBase.keyPush = i % 2 == 0 ? 0 : 0x20;
			while (!(Boolean) Host.call(PuyoPuyo2.class, "Init_Select"))
				;
			assertEquals(4, Host.num(PuyoPuyo2.class, "enemyNo"));
		}
	}
}
