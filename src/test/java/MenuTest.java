import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

	private static int choice() throws Exception {
		return Host.num(PuyoPuyo2.class, "select_mode");
	}

	@Test
	public void choicesWrapAndLead() throws Exception {
		Host.startBehindCheck();
		Host.press('5');
		assertEquals(3, AgesBase.game_mode);
		Host.press(-1);
		assertEquals("up wraps to Exit Game", 3, choice());
		Host.press('8');
		assertEquals("down wraps to Play", 0, choice());
		Host.press('8');
		Host.press('5');
		assertEquals("Option", 8, AgesBase.game_mode);
		Host.press('5');
		Host.press('2');
		Host.press('0');
		Host.press(-5);
		assertEquals("Back To Title", 2, AgesBase.game_mode);
		Host.press('#');
		Host.press(-2);
		Host.press('8');
		Host.press('8');
		assertTrue("Exit Game", Host.ends('*'));
	}
}
