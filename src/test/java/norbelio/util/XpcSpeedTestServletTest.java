package norbelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * XpcSpeedTestServlet runs the loopback echo (norbelio.echo) for just over 5 seconds and reports
 * the call rate.
 */
public class XpcSpeedTestServletTest
{
	@Test
	public void reportsTheCallRateOfTheLoopbackEcho() throws Exception
	{
		WebServer.start();
		Browser b = new Browser();
		String page = b.get("/servlet/norbelio.util.XpcSpeedTestServlet");
		assertEquals(200, b.getStatus());
		Matcher m = Pattern.compile("(\\d+) tests in (\\d+)ms \\((\\d+)\\.(\\d) calls per second\\)").matcher(page);
		assertTrue(page, m.find());
		long calls = Long.parseLong(m.group(1));
		long ms = Long.parseLong(m.group(2));
		assertTrue(page, calls > 0 && ms > 5000);
		assertEquals(page, calls * 10000 / ms, Long.parseLong(m.group(3)) * 10 + Long.parseLong(m.group(4)));
	}
}
