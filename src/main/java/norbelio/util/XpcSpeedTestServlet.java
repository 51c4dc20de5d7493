/*
 * Measures how many loopback echo calls the XPC layer completes in just over five seconds and
 * shows the rates on an HTML page. doGet runs the test and turns any exception into the page text
 * instead of an error response. The login user and password come from system properties, with
 * defaults when those are unset.
 */
package norbelio.util;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XpcSpeedTestServlet extends HttpServlet
{

	private static final long	serialVersionUID	= -3758265045542900544L;

	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		PrintWriter writer = res.getWriter();
		String msg;
		try {
			msg = doTest();
        } catch (Exception e) {
        	msg = "Test failed: " + e.toString();
        }

		writer.println("<HTML>");
		writer.println(msg);
		writer.println("</HTML>");
	}

	private String doTest()
		throws EvnoriaException
	{
		// Log in as the user the settings xpcSpeedTest.user and xpcSpeedTest.password name
		XpcSecurity security = XpcLogin.login("phinza", System.getProperty("xpcSpeedTest.user", "adm"), System.getProperty("xpcSpeedTest.password", "demosystem"));
		
		// Perform our test for 5 seconds
		Xpc xpc = new Xpc(security);
		// The first call only sets startTime, so its cost is left out. After that, i equals the
		// number of calls completed since startTime.
		int i = 0;
		long DURATION_OF_TESTING = 5*1000;		// 5 seconds
		long startTime = 0;
		while (true) {
			String xml = "<xpc>\n"
					+ "  <norbelio.echo method=\"loopback\">\n"
					+ "    <value>Hello</value>\n"
					+ "  </norbelio.echo>\n"
					+"</xpc>\n";
			XData input = new XData(xml);
	        XData output = xpc.op(input);
	        output.toString();
	        
	        // Check the time after each call
	        long now = System.currentTimeMillis();
	        if (startTime == 0) {
	        	startTime = now;
	        } else {
	        	long duration = now - startTime;
	        	// The loop stops at the first check past five seconds, so duration is usually
	        	// slightly over 5000 ms.
	        	if (duration > DURATION_OF_TESTING) {
	        		// rate holds calls per second in tenths, so one decimal digit survives integer
	        		// division. Example: 2345 calls in 5012 ms gives 23450000 / 5012 = 4678, shown
	        		// as 467.8.
	        		long rate = i * 10000 / duration;
	        		long whole = rate / 10;
	        		long fraction = rate % 10;
	        		String srate = whole + "." + fraction;
	        		// Because rate is in tenths of a call per second, rate*6 is calls per minute.
	        		// The longer periods multiply up from that, counting a month as 30 days.
	        		String msg = "" + i + " tests in " + duration + "ms"
	        				+ " (" + srate + " calls per second)<br>\n"
	        				+ "(" + ((rate*6)) + " per minute)<br>\n"
	        				+ "(" + ((rate*6*60)) + " per hour)<br>\n"
	        				+ "(" + ((rate*6*60*24)) + " per day)<br>\n"
	        				+ "(" + ((rate*6*60*24*30)) + " per month)<br>";
	        		return msg;
	        	}
	        }
	        i++;
		}

	}

}
