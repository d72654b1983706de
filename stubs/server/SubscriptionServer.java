/*
 * Stand-in for the subscription server, a licence server that is not rebuilt here. To each request on
 * /sticker/servlet/checkSubStatus it answers "N" (please renew), so it never grants credit, and it
 * logs the form fields that it received. It listens on a loopback port given on its command line;
 * the game reaches it through the JVM's HTTP proxy settings (see README.md).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpServer;

public class SubscriptionServer {

	public static HttpServer start(int port, final PrintStream log) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sticker/servlet/checkSubStatus", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buf = new byte[512];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			for (String field : body.toString("UTF-8").split("&"))
				log.println("  " + URLDecoder.decode(field, "UTF-8"));
			log.flush();
			byte[] answer = "N".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(port, System.out);
		System.out.println("Subscription stand-in on 127.0.0.1:" + port + ", answering N");
	}
}
