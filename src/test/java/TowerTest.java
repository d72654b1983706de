import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TowerTest {

	@Test
	public void rouletteStopsOnAnUnbeatenEnemyOfTheClass() throws Exception {
		Host.startBehindCheck();
		Arrays.fill((boolean[]) Host.get(PuyoPuyo2.class, "clear_enemy"), 0, 4, true);
		Host.press('5');
		Host.press('5');
		assertEquals(4, AgesBase.game_mode);
		Host.untilStat(1);
		assertEquals(0, Host.num(PuyoPuyo2.class, "nowLevel"));
		assertEquals(15000, Host.num(PuyoPuyo2.class, "rest"));
		assertEquals(0, Host.num(PuyoPuyo2.class, "exp"));
		Host.press('5');
		Host.frames(2);
		assertTrue(Host.num(PuyoPuyo2.class, "stat_cnt") >= 2);
		assertEquals(4, Host.num(PuyoPuyo2.class, "enemyNo"));
	}
}
