/*
 * Runs three command-line programs of norbelio.util each in a separate Java process and checks
 * what they print, write and return. The run helper builds a java command from the running JVM and
 * the test classpath, feeds standard input, drains standard output, waits for the exit and returns
 * the exit code with both outputs as strings. Each test then compares that triple, or a file the
 * program wrote, against fixed text. Two of the tests pass paths under samples/workbench relative
 * to the current directory, so they expect to be started from the project root.
 */
package norbelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import norbelio.workbench.ToolsSupport;

/**
 * The programs of norbelio.util run as a user runs them (a new JVM with the build's classpath):
 * GenerateServletDefs, RegisterComplete and CreateCruiseControlConfig, each on input made for
 * it (samples/workbench).
 */
public class UtilProgramsTest
{
	/** Run a main() in a new JVM in a working directory; returns {exit code, stdout, stderr}. */
	static String[] run(File dir, String stdin, String mainClass, String... args) throws Exception
	{
		// The child uses the java binary under java.home, so it runs on the same Java installation
		// as the test.
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		// surefire.test.class.path is used when it is set, otherwise java.class.path, so the child
		// can load the program classes and their dependencies.
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// Setting the working directory makes relative paths, in the arguments and inside the
		// program, resolve against dir.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		// Standard error goes to a temporary file rather than a pipe, so only standard output has
		// to be drained here; with two pipes, one left unread could fill and block the child while
		// this thread waits on the other.
		File err = File.createTempFile("err", ".txt");
		pb.redirectError(err);
		Process p = pb.start();
		// All of stdin is written and the stream closed before reading, so the program sees end of
		// input; an empty string gives it end of input at once.
		OutputStream in = p.getOutputStream();
		in.write(stdin.getBytes(StandardCharsets.UTF_8));
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[4096];
		// The loop stops when read returns -1 at end of stream; with a non-empty buffer read never
		// returns 0.
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// waitFor comes only after standard output is fully read, so the child cannot stall on a
		// full output pipe.
		int rc = p.waitFor();
		String e = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		err.delete();
		// The exit code is returned as text, so callers compare it with "0" and pass the error
		// text as the assertion message.
		return new String[] { "" + rc, new String(out.toByteArray(), StandardCharsets.UTF_8), e };
	}

	@Test
	public void generateServletDefsPrintsTheWebXmlEntries() throws Exception
	{
		// The program reads the file named c:\temp\aa.txt; on this system that is a file of that
		// name in the working directory.
		File dir = Files.createTempDirectory("servletDefs").toFile();
		try {
			// The input holds two class names, the second with spaces around it; the expected
			// output has it trimmed.
			Files.write(new File(dir, "c:\\temp\\aa.txt").toPath(),
					"norbelio.util.CodeStatusReport\n  norbelio.exportDb.ExportDbServlet \n".getBytes(StandardCharsets.UTF_8));
			String[] r = run(dir, "", "norbelio.util.GenerateServletDefs");
			assertEquals(r[2], "0", r[0]);
			// All servlet elements come first in input order, then all servlet-mapping elements,
			// each mapping's URL being /servlet/ followed by the class name.
			String expected = "<servlet>\n\t<servlet-name>norbelio.util.CodeStatusReport</servlet-name>\n"
					+ "\t<servlet-class>norbelio.util.CodeStatusReport</servlet-class>\n</servlet>\n"
					+ "<servlet>\n\t<servlet-name>norbelio.exportDb.ExportDbServlet</servlet-name>\n"
					+ "\t<servlet-class>norbelio.exportDb.ExportDbServlet</servlet-class>\n</servlet>\n"
					+ "<servlet-mapping>\n\t<servlet-name>norbelio.util.CodeStatusReport</servlet-name>\n"
					+ "\t<url-pattern>/servlet/norbelio.util.CodeStatusReport</url-pattern>\n</servlet-mapping>\n"
					+ "<servlet-mapping>\n\t<servlet-name>norbelio.exportDb.ExportDbServlet</servlet-name>\n"
					+ "\t<url-pattern>/servlet/norbelio.exportDb.ExportDbServlet</url-pattern>\n</servlet-mapping>\n";
			// Compared exactly, so tabs and the \n line endings must match.
			assertEquals(expected, r[1]);
		} finally {
			ToolsSupport.deleteTree(dir);
		}
	}

	@Test
	public void registerCompleteRewritesTheNullDeclarations() throws Exception
	{
		// The output goes under target and is deleted first, so the exists check proves this run
		// wrote it.
		File to = new File("target/registered.txt");
		to.delete();
		String[] r = run(new File("."), "", "norbelio.util.RegisterComplete", "samples/workbench/registerCompleteInput.txt", to.getPath());
		assertEquals(r[2], "0", r[0]);
		assertTrue(to.exists());
		String out = new String(Files.readAllBytes(to.toPath()), StandardCharsets.UTF_8);
		// Each expected line is a registry declaration as it must appear in the output, with its
		// tabs and trailing newline.
		assertTrue(out, out.contains("\tprivate static final REntity T_phinza_coCompany = register.table(\"phinza\", \"coCompany\");\n"));
		assertTrue(out, out.contains("\tprivate static final REntity T_Customer = register.table(\"phinza\", \"Customer\");\n"));
		assertTrue(out, out.contains("\tprivate static final RAttrib A_Customer_name\t= register.attribute(T_Customer, \"name\");\n"));
		assertTrue(out, out.contains("\tprivate static final RPanel P_customerList = register.panel(\"customerList\");\n"));
		// A plain field declaration is expected in the output as it stands.
		assertTrue(out, out.contains("\tprivate int unchanged = 0;\n"));

		// With no arguments the program must exit with code 1 and print its usage on standard
		// error.
		r = run(new File("."), "", "norbelio.util.RegisterComplete");
		assertEquals("1", r[0]);
		assertTrue(r[2], r[2].contains("usage: RegisterComplete <from> <to>"));
	}

	@Test
	public void createCruiseControlConfigExpandsTheTemplate() throws Exception
	{
		// Arguments in order: template directory, projects directory, servers directory, CVS root,
		// server list file and template name.
		String[] r = run(new File("."), "", "norbelio.util.CreateCruiseControlConfig", "samples/workbench/cruiseControl",
				"/srv/cc/projects", "/srv/cc/servers", ":pserver:build@127.0.0.1:/cvs", "samples/workbench/cruiseControl/servers.txt",
				"config.xml");
		assertEquals(r[2], "0", r[0]);
		String out = r[1];
		// The output opens with a comment echoing the projects and servers directories passed in.
		assertTrue(out, out.startsWith("<cruisecontrol>\n\t<!-- projects under /srv/cc/projects, servers under /srv/cc/servers -->\n"));
		assertTrue(out, out.contains("<project name=\"ttsvr-core-latest\">"));
		assertTrue(out, out.contains("<cvs cvsroot=\":pserver:build@127.0.0.1:/cvs\" module=\"site\" tag=\"R1\"/>"));
		// The tomcat element's dir is the servers directory joined with the server name, followed
		// by that server's layer elements.
		assertTrue(out, out.contains("<tomcat http=\"8080\" shutdown=\"8005\" ajp=\"8009\" dir=\"/srv/cc/servers/demo\"/>\n"
				+ "\t\t<layer name=\"core\" module=\"ttsvr-core-latest\"/>\n\t\t<layer name=\"site\" module=\"site-R1\"/>\n"));

		// An unknown template name is reported on standard error; the exit code of this run is not
		// checked.
		r = run(new File("."), "", "norbelio.util.CreateCruiseControlConfig", "samples/workbench/cruiseControl", "p", "s", "c",
				"samples/workbench/cruiseControl/servers.txt", "missing.xml");
		assertTrue(r[2], r[2].contains("Error in template missing.xml"));
	}
}
