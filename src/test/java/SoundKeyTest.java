import static org.junit.Assert.*;

import org.junit.Test;

public class SoundKeyTest {

	@Test
	public void oneFlipsSoundAndSavesIt() throws Exception {
		Host.startBehindCheck();
		Host.press('1');
		assertFalse(AgesBase.sound_flag);
		assertFalse(PuyoPuyo2.config[1]);
		assertEquals(0, AgesBase.readSram("PuyoPuyo2")[0]);
		Host.press('5');
		Host.press('1');
		assertTrue(AgesBase.sound_flag);
		assertEquals(1, AgesBase.readSram("PuyoPuyo2")[0]);
	}
}
