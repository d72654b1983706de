import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pausesResumesAndQuitsRankingTheScore() throws Exception {
		Host.startBehindCheck();
		Host.play();
		Host.press(-6);
		assertTrue(AgesBase.key_pause);
		int time = Host.num(Host.side(0), "pass_time");
		Host.frames(5);
		assertEquals("the match stands still", time, Host.num(Host.side(0), "pass_time"));
		Host.press(-6);
		assertFalse(AgesBase.key_pause);
		Host.frames(2);
		assertTrue(Host.num(Host.side(0), "pass_time") > time);

		AgesBase.canvas.hideNotify();
		assertTrue("hiding pauses", AgesBase.key_pause);
		Host.set(PuyoPuyo2.class, "my_score", 4321);
		Host.press(-7);
		assertEquals(2, AgesBase.game_mode);
		assertEquals(4321, ((int[]) Host.get(PuyoPuyo2.class, "hi_score"))[0]);
	}
}
