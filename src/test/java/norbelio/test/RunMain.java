/*
 * Starts a class's main() in a child JVM and captures its outcome. run() builds the java command
 * from this JVM's java.home and classpath, and passes NORBELIO_HOME and TestDb's database name as
 * system properties. It writes the given stdin, drains stdout and stderr on two threads, and then
 * records the exit code and both texts decoded as UTF-8.
 */
package norbelio.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main() the way a user does: in a new JVM with the tests' classpath and
 * NORBELIO_HOME, the given text on stdin.
 */
public class RunMain {

	public int exitCode;
	public String out;
	public String err;

	public static RunMain run(String mainClass, String stdin, String... args) throws Exception {
		// Surefire's test classpath is preferred when that property is set; otherwise this JVM's
		// own classpath is passed on to the child.
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(classpath);
		cmd.add("-DNORBELIO_HOME=" + System.getProperty("NORBELIO_HOME"));
		cmd.add("-Dtest.db=" + TestDb.name());
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		OutputStream in = p.getOutputStream();
		in.write(stdin.getBytes(StandardCharsets.UTF_8));
		// Closing the pipe gives the child end of input, so a main() that reads stdin to the end
		// can finish.
		in.close();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// stderr is drained on its own thread while this thread drains stdout, so neither pipe can
		// fill up and stall the child.
		Thread errReader = copy(p.getErrorStream(), err);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out).join();
		// Both copies are joined before waitFor(), so out and err hold everything the child wrote.
		errReader.join();
		RunMain result = new RunMain();
		result.exitCode = p.waitFor();
		result.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
		result.err = new String(err.toByteArray(), StandardCharsets.UTF_8);
		return result;
	}

	private static Thread copy(final InputStream is, final OutputStream os) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					byte[] buf = new byte[4096];
					int n;
					// read() returns -1 at end of stream, which ends the loop and the thread.
					while ((n = is.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} catch (Exception e) {
				}
			}
		};
		t.start();
		return t;
	}

	@Override
	public String toString() {
		return "exit " + exitCode + "\nstdout:\n" + out + "\nstderr:\n" + err;
	}
}
