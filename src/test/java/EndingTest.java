import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {

	@Test
	public void beatingTheLastLevelShowsTheEndingThenTheTitle() throws Exception {
		Host.startBehindCheck();
		Host.set(PuyoPuyo2.class, "nowLevel", 4);
		Host.set(PuyoPuyo2.class, "enemyNo", 14);
		Host.play();
		Host.lose(1);
		Host.until(6);
		String pictures = "";
		for (int i = 0; i < 300 && Host.num(PuyoPuyo2.class, "end_cnt") < 145; i++) {
			Host.frames(1);
			String id = "" + Host.num(PuyoPuyo2.class, "cut_img_id");
			if (!pictures.endsWith(id))
				pictures += id;
		}
		assertEquals("01234", pictures);
		assertTrue(Host.num(PuyoPuyo2.class, "end_cnt2") >= 5);
		assertNotNull(((Object[]) Host.get(PuyoPuyo2.class, "img_ending"))[1]);
		Host.press('5');
		assertEquals(2, AgesBase.game_mode);
		assertEquals(0, Host.num(PuyoPuyo2.class, "nowLevel"));
		assertTrue(((int[]) Host.get(PuyoPuyo2.class, "hi_score"))[0] > 0);
	}
}
