package norbelio.crawlAndImport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Test support for the crawler: serves the stand-in site (stubs/crawl-site) on 127.0.0.1, makes
 * working copies of the sample directories under target/, and runs a program's main in a separate
 * JVM (the mains read their settings in static initialisers, and CreateNavpointsFromWidgets calls
 * System.exit).
 */
class CaiTestSupport {

	/** The stand-in of the crawled site. */
	static final File SITE = new File("stubs/crawl-site");
	/** The sample library and navpoint directories. */
	static final File SAMPLES = new File("samples/crawlAndImport");

	/**
	 * Serves a directory over HTTP on 127.0.0.1 at a free port; a missing file gives 404.
	 */
	static class Site implements AutoCloseable {
		private final HttpServer server;

		Site(File dir) throws IOException {
			final Path root = dir.toPath().toAbsolutePath().normalize();
			// Port 0 lets the system pick a free port, which host() reads back. Backlog 0 takes
			// the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// substring(1) drops the leading slash so the path resolves inside root.
				// normalize() folds "..", and the startsWith check below turns any path leaving
				// root into a 404.
				Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				byte[] body;
				int status;
				if (file.startsWith(root) && Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
					status = 200;
					String name = file.getFileName().toString();
					exchange.getResponseHeaders().set("Content-Type",
							name.endsWith(".svg") ? "image/svg+xml" : "text/html; charset=utf-8");
				} else {
					body = "<html><body>Not found</body></html>".getBytes("UTF-8");
					status = 404;
				}
				// HttpServer reads length 0 as "unknown" and sends chunked, so an empty file still
				// gets an empty body.
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			});
			server.start();
		}

		/** host:port, as the crawler's cai.host setting takes it. */
		String host() {
			return "127.0.0.1:" + server.getAddress().getPort();
		}

		@Override
		public void close() {
			// Stops at once, without waiting for exchanges still running.
			server.stop(0);
		}
	}

	/**
	 * Replaces dest with a copy of src.
	 */
	static void copyTree(File src, File dest) throws IOException {
		// Without the delete, files left by an earlier run would stay mixed into the copy.
		deleteTree(dest);
		final Path from = src.toPath();
		final Path to = dest.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets the two paths belong to different
				// file systems. Files.walk lists a directory before its contents, so its target
				// exists before the files are copied.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static void deleteTree(File dir) throws IOException {
		if (!dir.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Reverse order puts children before their parents, since Files.delete fails on a
			// directory that is not empty.
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	/** What a program run printed, and its exit status. */
	static class Run {
		int status;
		String output;
	}

	/**
	 * Runs mainClass in a new JVM from the project root, with this JVM's class path and the given
	 * -D settings; stdout and stderr are read together.
	 */
	static Run runMain(Class<?> mainClass, String... settings) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String s : settings) {
			cmd.add("-D" + s);
		}
		cmd.add(mainClass.getName());
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing stdin means a child that reads input gets end of stream instead of waiting.
		process.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is read to the end before waitFor. A child filling the pipe would otherwise
		// block and never exit.
		try (InputStream is = process.getInputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(mainClass.getName() + " did not finish");
		}
		Run run = new Run();
		run.status = process.exitValue();
		// Decoded as UTF-8, whatever the child's default encoding.
		run.output = new String(out.toByteArray(), "UTF-8");
		return run;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
