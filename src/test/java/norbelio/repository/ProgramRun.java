package norbelio.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norbelio.test.TestDb;

/**
 * Runs a program's main() in a new JVM from the project root with the tests' class path,
 * NORBELIO_HOME and database, and the given -D settings; stdout and stderr read together.
 */
public class ProgramRun
{
	public int status;
	public String output;

	public static ProgramRun run(String mainClass, String... settings) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-DNORBELIO_HOME=" + System.getProperty("NORBELIO_HOME"));
		cmd.add("-Dtest.db=" + TestDb.name());
		cmd.addAll(Arrays.asList(settings));
		cmd.add(mainClass);
		// stderr is merged into stdout so one stream holds all output. Reading two separate pipes
		// one after the other could block the child when the unread pipe fills.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing stdin at once gives the program end of input if it reads, instead of leaving it
		// waiting.
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		// Output is read to end of stream before waiting, so the child never blocks on a full
		// pipe. read returns -1 at the end, which stops the loop.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		ProgramRun r = new ProgramRun();
		r.status = p.exitValue();
		r.output = new String(out.toByteArray(), StandardCharsets.UTF_8);
		return r;
	}

	@Override
	public String toString()
	{
		return "exit " + status + "\n" + output;
	}
}
