import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SubscriptionTest {

	@Test
	public void unansweredRetriedRefusedAndExited() throws Exception {
		int port = Host.freePort();
		Host.start(port);
		Host.until(15);
		assertEquals("Unable to connect game server.", 6, AgesBaseHttp.state);
		Host.press('1');	// the sound key waits for the check, and no record exists yet

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		HttpServer server = SubscriptionServer.start(port, new PrintStream(log, true));
		Host.press(-6);	// Retry asks again
		Host.frames(3);
		server.stop(0);
		assertEquals("Please renew your subscription.", 3, AgesBaseHttp.state);
		assertTrue(log.toString(), log.toString().contains("game_ref=1\n"));
		assertTrue(log.toString().contains("version=1.0.0\n"));
		Host.frames(10);
		assertEquals(3, AgesBaseHttp.state);
		assertEquals(0, AgesBase.game_mode);

		// the new-version notice goes on with '#' alone
		AgesBaseHttp.state = 4;
		Host.press('5');
		assertEquals(4, AgesBaseHttp.state);
		Host.press('#');
		assertEquals(1, AgesBase.game_mode);

		AgesBase.game_mode = 0;
		AgesBaseHttp.state = 1;
		Host.until(15);
		assertTrue("Exit", Host.ends(-7));
	}
}
