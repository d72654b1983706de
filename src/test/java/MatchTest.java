import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest {

	@Test
	public void movesRotatesDropsAndErasesAGroupOfFour() throws Exception {
		Host.startBehindCheck();
		Host.play();
		Field me = Host.side(0);
		int[][] falling = (int[][]) Host.get(me, "falling");
		int[][] cells = (int[][]) Host.get(me, "field");
		assertEquals(3, falling[0][1] % 8);
		Host.press('4');
		assertEquals(2, falling[0][1] % 8);
		Host.press(-4);
		assertEquals(3, falling[0][1] % 8);
		Host.press('5');
		assertEquals("rotated right", 1, Host.num(me, "dir"));
		assertEquals(falling[0][1] + 1, falling[1][1]);
		Host.press('2');
		Host.press('2');
		assertEquals("rotated left twice", 3, Host.num(me, "dir"));
		assertEquals(falling[0][1] - 1, falling[1][1]);

		for (int at : new int[] {101, 102, 109, 110})
			cells[at][0] = 0;
		Host.display().keyPressed('8');
		Host.waitFor(() -> cells[110][0] == -1);
		Host.display().keyReleased('8');
		assertEquals(-1, cells[101][0]);
		assertEquals(-1, cells[110][0]);
		Host.frames(10);
		assertTrue(me.score >= 40);
	}
}
