/*
 * Stand-in for the report web host that the RunReport event calls
 * (argv "http://host:port/path", requested as GET path?yyyymm=<previous month>).
 * JDK only. Run: java stubs/ReportHost.java [port]   (default port 18186)
 * It logs each request it gets (time, method, path and query) to stdout and appends it to
 * logs/ReportHost.log; it answers 200 naming the report and month asked for, or 400 when the
 * request has no yyyymm=<6 digits>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportHost {
	private static final Pattern MONTH = Pattern.compile("(?:^|&)yyyymm=(\\d{6})(?:&|$)");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18186;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ReportHost::handle);
		server.start();
		System.out.println("ReportHost listening on 127.0.0.1:" + port);
	}

	private static synchronized void log(String line) {
		System.out.println(line);
		new java.io.File("logs").mkdirs();
		try (FileWriter w = new FileWriter("logs/ReportHost.log", StandardCharsets.UTF_8, true)) {
			w.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		log(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + " "
				+ ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		Matcher m = MONTH.matcher(query == null ? "" : query);
		int code;
		String body;
		if (m.find()) {
			code = 200;
			body = "report " + path + " for " + m.group(1) + " started\n";
		} else {
			code = 400;
			body = "yyyymm=<6 digits> required\n";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
