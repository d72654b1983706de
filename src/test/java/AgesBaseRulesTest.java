import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgesBaseRulesTest {

	private static Graphics screen;

	@BeforeClass
	public static void host() throws Exception {
		screen = Host.startStopped();
	}

	/** A resource stream that hands over one byte per read or skip, as a jar's may give fewer. */
	static class Trickle extends ByteArrayInputStream {
		Trickle(byte[] data) {
			super(data);
		}

		public int read(byte[] b, int off, int len) {
			return super.read(b, off, Math.min(len, 1));
		}

		public long skip(long n) {
			return super.skip(Math.min(n, 1));
		}
	}

	@Test
	public void lengthPrefixedEntriesAreReadInOrderAndSkipped() throws Exception {
		byte[] data = new byte[2 + 300 + 2 + 3 + 2 + 1];
		data[0] = 44;	// 300, little-endian
		data[1] = 1;
		data[302] = 3;
		data[304] = 7;
		data[307] = 1;
		data[309] = 6;
		AgesBase.file_open(10);
		Host.set(AgesBase.class, "_is", new Trickle(data));
		assertEquals(300, AgesBase.load_resource().length);
		assertEquals(7, AgesBase.load_resource()[0]);

		Host.set(AgesBase.class, "_is", new Trickle(data));
		assertTrue(AgesBase.skip_resource(2));
		assertArrayEquals(new byte[] {6}, AgesBase.load_resource());
		assertNull("past the last entry", AgesBase.load_resource());
		assertFalse("no entry left to skip", AgesBase.skip_resource(1));
	}

	@Test(timeout = 10000)
	public void storeWithoutItsRecordReadsAsNothingAndIsClosed() throws Exception {
		RecordStore.openRecordStore("empty", true).closeRecordStore();
		assertNull(AgesBase.readSram("empty"));
		AgesBase.writeSram("empty", new byte[] {1}, false);	// no record 1 to set
		RecordStore.deleteRecordStore("empty");	// refused while a store is left open
	}

	@Test
	public void heldKeyRepeatsAfterEightFramesThenEveryTwo() throws Exception {
		AgesBase.canvas.keyPressed('6');
		String pushed = "", repeated = "";
		for (int frame = 1; frame <= 14; frame++) {
			AgesBase.canvas.paint(screen);
			pushed += AgesBase.keyPush != 0 ? frame + " " : "";
			repeated += AgesBase.keyRepeat == 0x40 ? frame + " " : "";
		}
		AgesBase.canvas.keyReleased('6');
		AgesBase.canvas.paint(screen);
		assertEquals("1 ", pushed);
		assertEquals("1 9 11 13 ", repeated);
		assertEquals(0, AgesBase.keyData);
	}
}
