package norbelio.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty 9.4 for the tests: src/main/webapp with context
 * /ttsvr and the classes of the build, JSPs compiled by Jasper, on a free port of 127.0.0.1.
 * Started once per JVM (after TestDb.init(), so the database and the top layer target/test-site
 * exist); NORBELIO_HOME is the system property surefire sets. Browser is a client that keeps
 * its session cookie.
 */
public class WebServer
{
	public static final String CONTEXT = "/ttsvr";

	private static Server server = null;
	private static int port;

	/**
	 * Start the server unless it runs already; returns http://127.0.0.1:port/ttsvr.
	 */
	public static synchronized String start() throws Exception
	{
		if (server == null) {
			// init() comes first: it builds the database and the top layer the application reads.
			TestDb.init();

			WebAppContext context = new WebAppContext();
			context.setContextPath(CONTEXT);
			context.setResourceBase(new File("src/main/webapp").getAbsolutePath());
			context.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
			// The classes come from the test's class path (the build's output)
			context.setParentLoaderPriority(true);
			// Jasper writes the JSPs it compiles into this fresh directory.
			File scratch = Files.createTempDirectory("ttsvr-jsp").toFile();
			scratch.deleteOnExit();
			context.setAttribute("javax.servlet.context.tempdir", scratch);

			// JSP support: Jasper's initializer, started with the context
			List<ContainerInitializer> initializers = new ArrayList<ContainerInitializer>();
			initializers.add(new ContainerInitializer(new JettyJasperInitializer(), null));
			context.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
			// Jasper takes the InstanceManager from this attribute.
			context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			// Added as a managed bean, it starts with the context and runs the initializers listed
			// above.
			context.addBean(new ServletContainerInitializersStarter(context), true);

			// Port 0 lets the system pick a free port, which is read from the connector once
			// started.
			Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
			s.setHandler(context);
			s.start();
			port = ((ServerConnector) s.getConnectors()[0]).getLocalPort();
			// Set only after a successful start, so after a failure the next start() tries again.
			server = s;
		}
		return url();
	}

	/** http://127.0.0.1:port/ttsvr */
	public static String url()
	{
		// The port is 0 until start() has run.
		return "http://127.0.0.1:" + port + CONTEXT;
	}

	/**
	 * A browser: requests to the web application with the session cookie it was given.
	 */
	public static class Browser
	{
		private String cookie = null;
		private int status;

		/** The status of the last answer. */
		public int getStatus()
		{
			return status;
		}

		/** GET a path below the context (e.g. "/servlet/x?a=b"); returns the page. */
		public String get(String path) throws IOException
		{
			return request(path, null);
		}

		/** POST name, value, name, value... to a path below the context; returns the page. */
		public String post(String path, String... params) throws IOException
		{
			StringBuilder body = new StringBuilder();
			// A last name without a value is left out: ("a", "1", "b") sends "a=1".
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			// With no params this still POSTs, with an empty body.
			return request(path, body.toString());
		}

		private String request(String path, String body) throws IOException
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url() + path).openConnection();
			// Redirects are not followed, so the caller sees the 3xx status and the cookie set by
			// that answer.
			con.setInstanceFollowRedirects(false);
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			status = con.getResponseCode();
			// Only the last Set-Cookie header is seen, and it is kept only if it is JSESSIONID.
			String setCookie = con.getHeaderField("Set-Cookie");
			if (setCookie != null && setCookie.startsWith("JSESSIONID=")) {
				// Attributes are cut off: "JSESSIONID=abc; Path=/ttsvr" keeps "JSESSIONID=abc".
				cookie = setCookie.substring(0, setCookie.indexOf(';') < 0 ? setCookie.length() : setCookie.indexOf(';'));
			}
			// For a status of 400 or more getInputStream throws, so the error stream is read; it
			// can be null, which gives an empty page.
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					page.write(buf, 0, n);
				}
				in.close();
			}
			return new String(page.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
