import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void rotationAndSoundAreSaved() throws Exception {
		Host.startBehindCheck();
		Host.press('5');
		Host.press('8');
		Host.press('5');
		assertEquals(8, AgesBase.game_mode);
		Host.press('8');
		Host.press('5');
		Host.press('8');
		Host.press('5');
		assertFalse("rotation left", PuyoPuyo2.config[0]);
		assertFalse("sound off", AgesBase.sound_flag);
		Host.press('8');
		Host.press('5');
		assertEquals(3, AgesBase.game_mode);
		byte[] record = AgesBase.readSram("PuyoPuyo2");
		assertEquals(0, record[0]);
		assertEquals(0, record[1]);
	}
}
