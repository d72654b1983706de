import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {

	@Test
	public void introductionIsSkippedAndStartCountsDown() throws Exception {
		Host.startBehindCheck();
		Host.press('5');
		Host.press('5');
		Host.untilStat(1);
		Host.press('5');
		Host.untilStat(4);
		Host.frames(3);
		assertEquals("first page shown", 1, Host.num(PuyoPuyo2.class, "intro_page"));
		assertEquals(100, Host.num(PuyoPuyo2.class, "start_cnt"));
		Host.press('5');
		assertEquals(5, Host.num(PuyoPuyo2.class, "stat_cnt"));
		assertEquals(0, Host.num(Host.side(0), "stat"));
		Host.untilStat(6);
		assertEquals(0, Host.num(PuyoPuyo2.class, "start_cnt"));
		assertNotEquals("the match runs", 0, Host.num(Host.side(0), "stat"));
	}
}
