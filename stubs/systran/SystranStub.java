/*
 * STAND-IN, NOT THE REAL SERVICE. A plain stand-in, on this machine, for the Systran "box" web
 * translation service that norbelio.repository.MTUtility calls (the real one cannot be reached
 * from here). It answers GET /systran/box?...&systran_text=<text> with an HTML page holding
 * <textarea name="translation">, as MTUtility parses it; the "translation" is the text marked
 * with the language pair: "[en_zt] <text>". Nothing is translated.
 *
 * Run (JDK 11 or later, from the project root):  java stubs/systran/SystranStub.java [port]
 * It prints "SystranStub listening on port N" (port 0 or none: a free port) and serves until
 * killed. MTUtility's setting: -Dmt.url=http://127.0.0.1:N/systran/box
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SystranStub {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/systran/box", exchange -> {
			String text = "";
			String pair = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String p : (query == null ? "" : query).split("&")) {
				int eq = p.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String value = URLDecoder.decode(p.substring(eq + 1), "UTF-8");
				if (p.startsWith("systran_text=")) {
					text = value;
				} else if (p.startsWith("systran_lp=")) {
					pair = value;
				}
			}
			String html = "<html><body><form>\n<textarea name=\"translation\" rows=\"5\">[" + escape(pair) + "] "
					+ escape(text) + "</textarea>\n</form></body></html>\n";
			byte[] body = html.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("SystranStub listening on port " + server.getAddress().getPort());
		System.out.flush();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
