/*
 * Gates play behind a subscription and play-credit check, run as a state machine one step per
 * doCheckRegistration call until it returns true. Saved credit and expiry time live in record
 * store p as 12 bytes; when they are missing or spent, an HTTP POST to the subscription server
 * returns one character that picks the next state. drawCheckRegistration shows the message for the
 * current state, and drawLoad a loading screen with a progress bar.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public abstract class AgesBaseHttp extends AgesBase {

    /**
     * 0 reads saved credit, 1 asks the server, 2 grants credit, 3 to 6 hold a server reply or
     * failure, 7 spends one credit, 8 is done.
     */
    public static int state;
	private static int regCredit;
	private static long regTime;
	private static boolean isUseFirstTime;
	private static byte[] bufReg;

	/**
	 * Last raw key code pressed, set by the canvas; state 4 waits for '#'.
	 */
	static int key_down = 0;
	private static int counter;
    
	protected final void drawLoad(int inc) {
    
        counter += inc;
        // Progress builds up over calls and is capped at 256, which fills the 64-pixel bar; 192
        // gives 48 pixels.
        if (counter > 256) {
            counter = 256;
        }
        
        gc.setColor(0x7f7f7f);
        gc.fillRect(offsetX, offsetY, 150, 150);
        gc.drawImage(logo, 75 + offsetX, offsetY + 25, Graphics.HCENTER | Graphics.VCENTER);
        drawCenter(0xffffff, "ACME GAMES", 30);
        drawCenter(0xffffff, "Now Loading...", 85);
        drawCenter(0xffffff, "CREDIT " + regCredit, 110);
        // Still white from the last drawCenter, so this draws the bar's frame under the orange
        // fill.
        gc.fillRect(offsetX + 42, offsetY + 75, 66, 10);
        gc.setColor(0xff8040);
        gc.fillRect(offsetX + 43, offsetY + 76, (64 * counter) / 256, 8);
    }

	protected final void drawCheckRegistration() {
    
        final String[][] str = {
            {
                "Now connecting..."
            }, {
                ""
            },
            {
                "Please renew your",
                "subscription."
            }, {
                "Latest version is",
                "now available."
            }, {
                "Please download",
                "the newest version."
            }, {
                "Unable to connect",
                "game server."
            }, {
                ""
            }
        };
        
        gc.setColor(0x000000);
        gc.fillRect(offsetX, offsetY, 150, 150);
        
        // States 0, 7 and 8 leave the area blank; the others index the table with state - 1, so
        // state 1 shows the connecting message.
        if (state == 0 || state == 7 || state == 8) {
            return;
        }
        
        int len = str[state - 1].length;

        for (int i = len - 1; i >= 0; i--) {
            // Centres the lines on y = 45: two lines land at 37 and 53, one at 45.
            drawCenter(0xffffff, str[state - 1][i], (45 + (i * 16) - ((len - 1) * 8)));
        }
    }

    private static final void addCredit() {

    	// Credit count and lifetime in milliseconds come from application properties; expiry is
    	// now plus that lifetime.
    	regCredit = Integer.parseInt(midlet.getAppProperty("AGES-CREDIT"));
    	regTime= (System.currentTimeMillis() + Long.parseLong(midlet.getAppProperty("AGES-TIME")));
    }

	private static final void saveCredit() {
    
        // The 64-bit expiry is split into high and low halves, each big-endian; the first save
        // adds the record, later ones overwrite record 1.
        setInteger(bufReg, 0, regCredit);
        setInteger(bufReg, 4, (int)(regTime >> 32));
        setInteger(bufReg, 8, (int)regTime);
        
        writeSram("p", bufReg, isUseFirstTime);
        isUseFirstTime = false;
    }

    /**
     * Returns at most resultLen bytes, trimmed when fewer arrive, or null on any exception.
     */
    protected static final byte[] postHttpData(String url, byte[] data, int resultLen) {
    
        int len = 0;
        byte[] result = new byte[resultLen];
        
        try {
            HttpConnection con = (HttpConnection) Connector.open(url);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = con.openOutputStream();
            os.write(data);
            os.flush();
            os.close();
            InputStream is = con.openInputStream();
            for (;;) {
                int tmp = is.read(result, len, resultLen - len);
                if (tmp <= 0) {
                    break;
                }
                
                len += tmp;
                
                if (len >= resultLen) {
                    break;
                }
            }
            is.close();
            con.close();
            if (len != resultLen) {
                byte[] result2 = result;
                result = new byte[len];
                System.arraycopy(result2, 0, result, 0, len);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            result = null;
        }
        
        return result;
    }

    private static final int checkRegistration() {
    
        byte[] data = postHttpData("http://subscription.example/sticker/servlet/checkSubStatus",
                ("cpid=CP_ID" +
                        "&cppwd=CP_PASSWORD" +
                        "&service_ref=78" +
                        "&game_ref=" + midlet.getAppProperty("AGES-GAMEREF") +
                        "&version=" + midlet.getAppProperty("MIDlet-Version")).getBytes(), 1);
        if (data == null) {
            return 6;
        }
        
        // credit (4 bytes) + expiry time (8 bytes)
        if (bufReg == null) {
            bufReg = new byte[12];
        }
        
        // Y grants credit (2), N and M lead to the renew and download messages (3, 5), O to the
        // new-version notice (4), with key_down cleared so an earlier '#' is not taken as the
        // answer; anything else gives 6.
        switch (new String(data).charAt(0)) {
        case 'Y':
            return 2;
        case 'N':
            return 3;
        case 'O':
            key_down = 0;
            return 4;
        case 'M':
            return 5;
        default:
            return 6;
        }
    }

    protected static final boolean doCheckRegistration() {

        // States 3, 5 and 6 have no case, so they stay as they are and the result stays false.
        switch (state) {
            case 0: // check_credit
                bufReg = readSram("p");
                isUseFirstTime = (bufReg == null);

                if (!isUseFirstTime) {
                    regCredit = getInteger(bufReg, 0);

                    for (int i = 0; i < 8; i++) {
                        // Eight 8-bit shifts push out any older value, so regTime becomes exactly
                        // the saved expiry.
                        regTime = (regTime << 8) + (bufReg[4 + i] & 0xFF);
                	}
            	}
            
            	// Positive credit with a nonzero expiry skips the server; on a first run credit is
            	// 0, so the server is asked.
            	state = (regCredit > 0 && regTime != 0) ? 7 : 1;
            	break;
                
            case 2: // add_credit
                addCredit();
                state = 7;
                break;
                
            case 4: // new version notice, '#' continues
                // The notice stays until '#' is pressed; then credit is granted as in state 2.
                if (key_down == '#') {
                    addCredit();
                    state = 7;
                }
                break;
                
            case 7: // subtract_credit
                 regCredit--;
                 
                // The expiry is zeroed once passed or when it lies a full AGES-TIME or more ahead:
                // with AGES-TIME 1000 and now 5000, an expiry of 6000 is zeroed. A zero expiry or
                // spent credit sends the next start to the server.
                if (regTime < System.currentTimeMillis() ||
                        (
                        	regTime - Long.parseLong(midlet.getAppProperty("AGES-TIME")) >= System.currentTimeMillis()
                        )) {
                	regTime = 0;
            }

                saveCredit();
                state = 8;
                bufReg = null; // end
                break;

            case 1: // check_registration
                state = checkRegistration();
                break;
        }
        return(state == 8);
	}
}
