import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingTest {

	@Test
	public void loadsSettingsFontPicturesAndMusicThenShowsTheTitle() throws Exception {
		Host.startBehindCheck();
		byte[] record = AgesBase.readSram("PuyoPuyo2");
		assertEquals("defaults written on a first run", 200, record.length);
		assertEquals(1, record[0]);
		assertTrue(AgesBase.sound_flag);
		for (int i = 0; i < 4; i++)
			assertNotNull(PuyoPuyo2.img_font[i]);
		assertNotNull(AgesBase.sound[0]);
		assertNotNull(AgesBase.sound[1]);
		Host.frames(3);
		assertEquals(2, AgesBase.game_mode);
	}
}
