import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void hostStartsTheMidletAndItsFrameLoop() throws Exception {
		Host.start(Host.freePort());
		assertTrue(AgesBase.midlet instanceof PuyoPuyo2);
		assertSame(AgesBase.canvas, Display.getDisplay(AgesBase.midlet).getCurrent());
		int counter = AgesBase.commonCounter;
		Host.frames(5);
		assertTrue(AgesBase.commonCounter >= counter + 5);
	}
}
