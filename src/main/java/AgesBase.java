/*
 * Runs a game's frame loop on a FullCanvas. run() requests a repaint about every 30 ms; each paint
 * clears the screen when needed, turns the raw key bit mask into held, newly pressed and
 * auto-repeat masks, clips to a centred 150 by 170 area and hands control to the subclass's
 * game_synch. Almost all state is static, so the drawing helpers use the Graphics that the latest
 * paint stored in gc, which is null until the first paint. Resources come from streams named f
 * plus a number: call file_open, then load_resource, skip_resource or load_image in stream order,
 * then file_close. Alongside sit looping background music, record-store save data and big-endian
 * integer packing.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

abstract class AgesBase extends MIDlet implements Runnable {

	private static Display display;
	/**
	 * Read by hideNotify: when the canvas is hidden, 4 raises key_pause and 2 is changed to 3.
	 */
	public static int game_mode;
	public static MIDlet midlet;
	public static Puyo2Canvas canvas;
	/**
	 * Non-null while the frame loop should run; startApp creates it only once, and destroyApp
	 * nulling it ends run().
	 */
	protected static Thread thread = null;
	public static Class _class;
	private static Random random = null;

	/**
	 * Rebuilt once per paint: keyData is every bit down, keyPush only bits not down last frame,
	 * keyRepeat is keyPush plus periodic copies of keyData, keyCounter times those copies and
	 * keyLast is the previous keyData.
	 */
	static int keyData = 0;
	static int keyPush = 0;
	static int keyRepeat = 0;
	static int keyCounter = 0;
	static int keyLast = 0;

	/**
	 * Top-left corner of the play area, set by the canvas constructor and added to every
	 * drawString coordinate.
	 */
	public static int offsetX;
	public static int offsetY;

	public static boolean stopflag;
	public static boolean once;

	public Image logo;
	public static Graphics gc = null;

	/**
	 * Incremented once per paint, so it counts frames.
	 */
	public static int commonCounter = 0;

	private static InputStream _is = null;
	/**
	 * Cleared by any read error; load_resource then returns null until file_open is called again.
	 */
	private static boolean load_flag;

	public static boolean draw_flag = true;

	public static boolean sound_flag;
	/**
	 * True for the first paint and after the canvas is shown or hidden; that paint clears the
	 * whole screen and passes true to game_synch, and then the flag is cleared.
	 */
	private boolean paint_flag = true;

	/**
	 * In frames: a held key first repeats 8 frames after the press, then every 2 frames.
	 */
	static final int KEY_REPEAT1 = 8;
	static final int KEY_REPEAT2 = 2;
	
	/**
	 * stopBgm and destroyApp skip null entries; pauseBgm and resumeBgm act only on index 1.
	 */
	public static final Player sound[] = new Player[2];
	public static boolean key_pause = false;

	/**
	 * Publishes this instance and its class in static fields for the static helpers and builds the
	 * canvas, which also sets the play-area offsets. If the logo image fails to load, logo stays
	 * null.
	 */
	public AgesBase() {

        midlet = this;
        _class = getClass();
        canvas = new Puyo2Canvas(this);
        display = Display.getDisplay(this);
        try {
            logo = Image.createImage("/segalogo.png");
        } catch (IOException e) {}
        
        random = new Random(System.currentTimeMillis());
    }

	// サウンドを再生
    static void playBgm(int key) {
    
    	try {
    		// Stopping every track first keeps at most one playing, so the STARTED check normally
    		// passes; the track is rewound, set to loop without end (loop count -1), prefetched
    		// and started. Nothing plays when sound_flag is false.
    		stopBgm();
            if (sound_flag && sound[key].getState() != Player.STARTED) {
                sound[key].realize();
                sound[key].setMediaTime(0);
                sound[key].setLoopCount(-1);
                sound[key].prefetch();
                sound[key].start();
            }
        } catch (MediaException e) {
            // do nothing;
        }
    }

    // サウンド停止
    static void stopBgm() {
    	
        try {
            for (int i = 0; i < 2; i++) {
                if (sound[i] != null && sound[i].getState() == Player.STARTED) {
                    sound[i].stop();
                }
            }
        } catch (MediaException e) {
			// Don't crash if the sound can't be stopped!
			System.out.println("Error in stopping media");
        }
    }
    
    /**
     * Stops player 1 only; a media error is printed and ignored.
     */
    static void pauseBgm() {
    	try {
    		sound[1].stop();
        } catch (MediaException e) {
			// Don't crash if the sound can't be stopped!
			System.out.println("Error in mediaexception");
        }
    }
    
    static void resumeBgm() {
  
    	stopBgm();
    	
        try {
            // Player 1 is rewound to time 0, so it starts again from the beginning rather than
            // where pauseBgm stopped it.
            if (sound_flag && sound[1].getState() != Player.STARTED) {
                sound[1].realize();
                sound[1].setMediaTime(0);
                sound[1].setLoopCount(-1);
                sound[1].prefetch();
                sound[1].start();
            }
        } catch (MediaException e) {
            // do nothing;
        }
    }

    /**
     * Called from each paint with gc already set and clipped; the argument is true on a paint that
     * first cleared the whole screen to black.
     */
    abstract void game_synch(boolean key);

    /**
     * Only the first call shows the canvas and starts the frame thread; later calls find the
     * thread set and do nothing.
     */
    public void startApp() {
    	
        if (thread == null) {
        	display.setCurrent(canvas);
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pauseApp() {
    }

    /**
     * Nulling thread makes run() leave its loop after the current pass; the players are then
     * closed.
     */
    public void destroyApp(boolean unconditional) {
        stopBgm();
        thread = null;
        for (int i = 0; i < 2; i++) {
            if (sound[i] != null) {
                sound[i].close();
            }
        }
    }

    /**
     * Requests a repaint and sleeps out the rest of a 30 ms slot; if the request took 30 ms or
     * more there is no sleep. Any exception, including an interrupt, is ignored and the loop goes
     * on.
     */
    public void run() {
    
        while (thread != null) {
            try {
                long time0 = System.currentTimeMillis();
                canvas.repaint();
                long time1 = System.currentTimeMillis() - time0;
                if (time1 < 30) {
                    Thread.sleep(30 - time1);
                }
            } catch (Exception e) {
                // do nothing;
            }
        }
    }

    public static int rnd(int value) {
    	// Masking off the sign bit keeps the dividend non-negative, so the result lies in 0 to
    	// value - 1; a masked 17 with value 5 gives 2. value must be positive, since zero throws
    	// ArithmeticException.
    	return (random.nextInt() & Integer.MAX_VALUE) % value;
    }

    /**
     * Draws the text four times in dark grey, shifted one pixel left, right, up and down, as an
     * outline, then once in color on top; x and y are relative to the play area, and gc is left
     * set to color.
     */
    public static void drawString(int color, String str,
            int x, int y, int anchor) {
       //shadow

    	gc.setColor(0x404040);
        gc.drawString(str, x + offsetX - 1, offsetY + y, anchor);
        gc.drawString(str, x + offsetX + 1, offsetY + y, anchor);
        gc.drawString(str, x + offsetX, offsetY + y - 1, anchor);
        gc.drawString(str, x + offsetX, offsetY + y + 1, anchor);
        
        gc.setColor(color);
        gc.drawString(str, x + offsetX, offsetY + y, anchor);
    }

    public static void drawString(int color, String str, int x, int y) {
    	drawString(color, str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawCenter(int color, String str, int y) {
    	// 75 is half the 150-pixel play-area width, so the text is centred horizontally.
    	drawString(color, str, 75, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Opens the resource f followed by num, e.g. f3 for 3, after closing any stream still open; an
     * exception makes it yield and retry until opening succeeds. It also re-arms load_flag.
     */
    public static void file_open(int num) {
    
        load_flag = true;
        
        for (;;) {
            try {
                if (_is != null) {
                    _is.close();
                }
                _is = _class.getResourceAsStream("f" + num);
                break;
            } catch (Exception e) {
            	Thread.yield();
            }
        }
    }

    /**
     * True when nothing is open or the close worked; false if closing threw, leaving _is set.
     */
    public static boolean file_close() {
    	
        if (_is == null) {
            return true;
        }
        try {
            _is.close();
            _is = null;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    // Each entry is prefixed by a 16-bit little-endian length
    public static byte[] load_resource() {
    	
        // Entries come in stream order, so callers read them one after another or step over them
        // with skip_resource.
        if (!load_flag) {
            return null;
        }
        
        Thread.yield();
        
        try {
            int size1 = _is.read();
            int size2 = _is.read();
            // Low byte first: bytes 0x10 and 0x02 give 16 + 512 = 528. At end of stream both reads
            // give -1, the size is -257, creating the array throws and load_flag is cleared.
            byte[] result = new byte[size1 + (size2 << 8)];
            new DataInputStream(_is).readFully(result);
            return result;
        } catch (Exception e) {
            load_flag = false;
            return null;
        }
    }
    
    public static boolean skip_resource(int num) {
    	
        // Reads and discards entries just as load_resource does, without checking load_flag; num
        // of 0 or less returns true at once, and an error clears load_flag and returns false with
        // the stream part way through.
        while(num > 0)
        {
            try {
                int size1 = _is.read();
                int size2 = _is.read();
                new DataInputStream(_is).readFully(new byte[size1 + (size2 << 8)]);
                num--;
          	} catch (Exception e) {
            	load_flag = false;
            	return false;
          	}
        }
        
        return true;
    }

    public static Image load_image() {
    	
        try {
            // A null from load_resource makes buf.length throw, so both a read failure and an
            // undecodable image give null and clear load_flag.
            byte[] buf = load_resource();
            return Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
            load_flag = false;
            return null;
        }
    }

    public static byte[] readSram(String key) {
    	
        RecordStore rs = null;
        try {
            // The value for a key lives in record 1 of the store of that name; null is returned
            // when the store does not exist.
            rs = RecordStore.openRecordStore(key, false);
            byte[] result = rs.getRecord(1);
            rs.closeRecordStore();
            return result;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            // no first record yet, or a storage error: nothing is read
            closeSram(rs);
            return null;
        }
    }

    public static void writeSram(String key, byte[] value, boolean addFlag) {
    
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, true);
            // addRecord on a new store creates record 1; setRecord overwrites record 1 and needs
            // it to exist. The store is created if missing.
            if (addFlag) {
                rs.addRecord(value, 0, value.length);
			} else {
                rs.setRecord(1, value, 0, value.length);
			}
            rs.closeRecordStore();
        } catch (Exception e) {
            // the store is full or has no first record: the value is not saved
            closeSram(rs);
        }
    }

    private static void closeSram(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // do nothing;
        }
    }

    public static final void sleep(long ms) {
    
        // Collects garbage before sleeping; an interrupt just ends the sleep early.
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            // do nothing;
        }
    }

    /**
     * Same as sleep(30): a collection, then one 30 ms frame.
     */
    public static void sleep() {
        try {
            System.gc();
            Thread.sleep(30);
        } catch (Exception e) {
            // do nothing;
        }
    }

    /**
     * Draws a white right-pointing arrowhead 8 rows tall: rows y and y+7 reach x+1, rows y+1 and
     * y+6 reach x+3, down to the middle rows y+3 and y+4 reaching x+7. Coordinates are not shifted
     * by the play-area offset.
     */
    public static final void drawArrow(int x, int y)
	{
	    int y2 = y + 7;
	    gc.setColor(0xffffff);
	    for (int i = 3; i >= 0; i--) {
	        gc.drawLine(x, y, x + 7 - (i << 1), y);
	        gc.drawLine(x, y2, x + 7 - (i << 1), y2);
	        y++;
	        y2--;
	    }
	}

    public static final int getInteger(byte[] data, int offset) {
    	// Big-endian; masking each byte with 0xFF stops sign extension, so bytes 0x80, 0, 0, 1
    	// give 0x80000001.
    	return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
    }

    public static final void setInteger(byte[] data, int offset, int value) {
    	// Inverse of getInteger: 0x01020304 is stored as 1, 2, 3, 4, each cast keeping the low
    	// eight bits of its shift.
    	data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }
    
    public static class Puyo2Canvas extends FullCanvas {

        /**
         * key_buf holds the keys down now; key_pressed keeps the mask from the latest press until
         * getKeyState reads it, so a key pressed and released between two frames is still seen for
         * one frame.
         */
        private int key_buf;
        private int key_pressed;
        private final AgesBase base;

        Puyo2Canvas(AgesBase base) {
        
            this.base = base;
            key_buf = 0;
            key_pressed = 0;
            
            // Centres the play area: a 176-pixel-wide screen gives offsetX = 13, and a screen
            // narrower than 150 gives a negative offset.
            AgesBase.offsetX = ((getWidth() - 150) / 2);
            AgesBase.offsetY= ((getHeight() - 170) / 2);
        }
		
        public int getKeyState() {
            int result = key_buf | key_pressed;
            key_pressed = 0;
            return result;
        }

        public synchronized void keyPressed(int keyCode) {
            // Stores the raw code for AgesBaseHttp even for unmapped keys. Digits set the bit of
            // their own number, * and # set bits 10 and 11, and codes -1 to -7 set bits 12 to 18
            // in the order below; other codes change no bit.
            AgesBaseHttp.key_down = keyCode;
            if (keyCode == '0') {
                key_buf = bitOn(key_buf, 0);
            } else if (keyCode == '1') {
                key_buf = bitOn(key_buf, 1);
            } else if (keyCode == '2') {
                key_buf = bitOn(key_buf, 2);
            } else if (keyCode == '4') {
                key_buf = bitOn(key_buf, 4);
            } else if (keyCode == '5') {
                key_buf = bitOn(key_buf, 5);
            } else if (keyCode == '6') {
                key_buf = bitOn(key_buf, 6);
            } else if (keyCode == '8') {
                key_buf = bitOn(key_buf, 8);
            } else if (keyCode == '#') {
                key_buf = bitOn(key_buf, 11);
            } else if (keyCode == '*') {
                key_buf = bitOn(key_buf, 10);
            } else if (keyCode == -1) {
                key_buf = bitOn(key_buf, 12);
            } else if (keyCode == -2) {
                key_buf = bitOn(key_buf, 15);
            } else if (keyCode == -3) {
                key_buf = bitOn(key_buf, 13);
            } else if (keyCode == -4) {
                key_buf = bitOn(key_buf, 14);
            } else if (keyCode == -5) {
                key_buf = bitOn(key_buf, 16);
            } else if (keyCode == -6) {
                key_buf = bitOn(key_buf, 17);
            } else if (keyCode == -7) {
                key_buf = bitOn(key_buf, 18);
            }
        }

        public synchronized void keyReleased(int keyCode) {
            // Clears the bit keyPressed set for the same code; key_down is left unchanged.
            if (keyCode == '0') {
                key_buf = bitOff(key_buf, 0);
            } else if (keyCode == '1') {
                key_buf = bitOff(key_buf, 1);
            } else if (keyCode == '2') {
                key_buf = bitOff(key_buf, 2);
            } else if (keyCode == '4') {
                key_buf = bitOff(key_buf, 4);
            } else if (keyCode == '5') {
                key_buf = bitOff(key_buf, 5);
            } else if (keyCode == '6') {
                key_buf = bitOff(key_buf, 6);
            } else if (keyCode == '8') {
                key_buf = bitOff(key_buf, 8);
            } else if (keyCode == '#') {
                key_buf = bitOff(key_buf, 11);
            } else if (keyCode == '*') {
                key_buf = bitOff(key_buf, 10);
            } else if (keyCode == -1) {
                key_buf = bitOff(key_buf, 12);
            } else if (keyCode == -2) {
                key_buf = bitOff(key_buf, 15);
            } else if (keyCode == -3) {
                key_buf = bitOff(key_buf, 13);
            } else if (keyCode == -4) {
                key_buf = bitOff(key_buf, 14);
            } else if (keyCode == -5) {
                key_buf = bitOff(key_buf, 16);
            } else if (keyCode == -6) {
                key_buf = bitOff(key_buf, 17);
            } else if (keyCode == -7) {
                key_buf = bitOff(key_buf, 18);
            }
        }

        /**
         * Also saves the new mask in key_pressed for the next getKeyState.
         */
        public int bitOn(int a, int b) {
            int result = a | (1 << b);
            key_pressed = result;
            return result;
        }

        public int bitOff(int a, int b) {
            return a & ~(1 << b);
        }

        public void paint(Graphics gc) {
        
        // Stored for the static drawing helpers, which all draw through gc.
        AgesBase.gc = gc;
          
            if (base.paint_flag) {
                gc.setColor(0x000000);
                gc.fillRect(0, 0, getWidth(), getHeight());
            }
           
           	keyData = getKeyState();
            // A new press sets keyPush and keyRepeat and restarts the counter at 8; otherwise the
            // counter runs down and, on reaching 0, copies the held keys into keyRepeat and
            // restarts at 2. Holding a key from frame 0 thus repeats it at frames 8, 10, 12 and
            // on.
            keyPush = (keyData & ~keyLast);
            keyRepeat = keyPush;
            if (keyPush != 0) {
                keyCounter = KEY_REPEAT1;
            } else if (--keyCounter == 0) {
                keyRepeat = keyData;
                keyCounter = KEY_REPEAT2;
            }

            keyLast = keyData;
            commonCounter++;
            // Read before clearing so game_synch learns whether this paint cleared the screen.
            boolean flag = base.paint_flag;
            base.paint_flag = false;
            
            gc.setClip(offsetX, offsetY, 150, 170);
            
            base.game_synch(flag);
        }

        /**
         * Forces a full redraw on return, drops held keys so none stay stuck, stops the music and
         * resets once.
         */
        protected synchronized void hideNotify() {
            base.paint_flag = true;
            key_buf = 0;
            stopBgm();
            once = false;
            if (game_mode == 4) {
            	key_pause = true;
            } else if (game_mode == 2) {
            	game_mode = 3;
            }
        }

        /**
         * Forces a full redraw and forgets keys that were held while hidden.
         */
        protected synchronized void showNotify() {
            base.paint_flag = true;
            key_buf = 0;
        }
    }
}
