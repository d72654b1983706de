import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class BestScoresTest {

	@Test
	public void rankedScoreShowsAfterTheGameStartsAgain() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		Host.rms = "file";
		Host.startBehindCheck();
		Host.play();
		Host.press(-6);
		Host.set(PuyoPuyo2.class, "my_score", 2500);
		PuyoPuyo2.config[0] = AgesBase.sound_flag = false;
		Host.press(-7);
		Host.until(2);

		int[] best = (int[]) Host.get(PuyoPuyo2.class, "hi_score");
		Arrays.fill(best, 0);
		PuyoPuyo2.config[0] = AgesBase.sound_flag = true;
		AgesBase.thread = null;	// started again, as in a new VM
		AgesBaseHttp.state = 0;
		Host.startBehindCheck();
		Host.press('6');
		assertEquals("BEST RECORD", 1, Host.num(PuyoPuyo2.class, "title_mode"));
		assertArrayEquals(new int[] {2500, 0, 0, 0, 0}, best);
		assertFalse("settings loaded too", PuyoPuyo2.config[0] || AgesBase.sound_flag);
	}
}
