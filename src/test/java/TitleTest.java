import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

	@Test
	public void pagesTurnBothWaysAndRightSoftExits() throws Exception {
		Host.startBehindCheck();
		int[] keys = {'6', -4, '6', '6', -3, '4'};
		int[] pages = {1, 2, 3, 0, 3, 2};
		for (int i = 0; i < keys.length; i++) {
			Host.press(keys[i]);
			assertEquals(pages[i], Host.num(PuyoPuyo2.class, "title_mode"));
		}
		assertTrue("right soft exits", Host.ends(-7));
	}
}
