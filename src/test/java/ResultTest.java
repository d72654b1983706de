import static org.junit.Assert.*;

import org.junit.Test;

public class ResultTest {

	@Test
	public void winMovesTheTowerOnAndLossOffersContinue() throws Exception {
		Host.startBehindCheck();
		Host.play();
		int enemy = Host.num(PuyoPuyo2.class, "enemyNo");
		Host.lose(1);
		Host.untilStat(1);
		assertTrue(((boolean[]) Host.get(PuyoPuyo2.class, "clear_enemy"))[enemy]);
		int exp = Host.num(PuyoPuyo2.class, "exp");
		assertTrue("points and time bonus: " + exp, exp > 15000);
		assertEquals(1, Host.num(PuyoPuyo2.class, "nowLevel"));
		assertEquals(35000 - exp, Host.num(PuyoPuyo2.class, "rest"));

		Host.fight();
		Host.lose(0);
		Host.until(5);
		assertEquals(1, Host.num(PuyoPuyo2.class, "nowLevel"));
		assertEquals("GAME OVER", 8, Host.num(Host.side(0), "stat"));
	}
}
