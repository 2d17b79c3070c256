/*
 * Stand-in for the SMS gateway that com.ralnerel.common.MSGSender calls (SendServiceMsg event).
 * MSGSender sends an HTTP GET to <url>CH=..&ID=..&PWD=..&TEL=..&MSG=<hex of the Big5 bytes>
 * and reads a line "msgid=<id>" from the reply. This stand-in decodes MSG, logs the message with
 * its phone number and answers with a message id made from the number and a running count.
 * JDK only. Run: java stubs/SmsGateway.java [port]   (default port 18096, on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsGateway {
	private static final AtomicInteger count = new AtomicInteger();
	private static final PrintStream log = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18096;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SmsGateway::handle);
		server.start();
		log.println("SmsGateway listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.ISO_8859_1));
		}
		String reply;
		int code = 200;
		String tel = q.get("TEL"), msg = q.get("MSG");
		if (tel == null || tel.isEmpty() || msg == null || q.get("ID") == null) {
			code = 400;
			reply = "error=missing CH, ID, TEL or MSG\n";
		} else {
			String text = new String(hex(msg), "Big5");
			String id = tel + "-" + count.incrementAndGet();
			log.println("SMS CH=" + q.get("CH") + " ID=" + q.get("ID") + " TEL=" + tel + " MSG=" + text + " msgid=" + id);
			reply = "msgid=" + id + "\n";
		}
		byte[] b = reply.getBytes(StandardCharsets.US_ASCII);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
