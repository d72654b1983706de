import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void yesPlaysOnFromZeroAndNoRanksTheScore() throws Exception {
		Host.startBehindCheck();
		Host.play();
		Host.lose(0);
		Host.until(5);
		Host.set(PuyoPuyo2.class, "my_score", 555);
		Host.press('5');
		assertEquals("Yes", 4, AgesBase.game_mode);
		assertEquals(0, Host.num(PuyoPuyo2.class, "my_score"));
		Host.fight();
		assertEquals(0, Host.side(0).score);
		assertEquals(0, Host.num(PuyoPuyo2.class, "nowLevel"));

		Host.lose(0);
		Host.until(5);
		Host.set(PuyoPuyo2.class, "my_score", 777);
		Host.press('8');
		Host.press('5');
		assertEquals("No", 2, AgesBase.game_mode);
		int[] best = (int[]) Host.get(PuyoPuyo2.class, "hi_score");
		assertEquals(777, best[0]);
		assertEquals(555, best[1]);
		assertEquals(15000, Host.num(PuyoPuyo2.class, "rest"));
	}
}
