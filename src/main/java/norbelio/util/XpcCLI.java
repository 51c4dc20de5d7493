package norbelio.util;

import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

/**
 * XPC on the command line.
 *
 */
public class XpcCLI
{

	/** Program entry point. */
	public static void main(String[] args)
	{
		// Any failure, including a failed login, is printed to stdout as an error element.
		try {
		
			// Read the XPC request from stdin
			XData request = new XData(System.in, true);
			
			// Log in
			XpcSecurity security = XpcLogin.login("phinza", "adm", "demosystem");
			
			// Execute the request
			Xpc xpc = new Xpc(security);
			XData response = xpc.op(request);
			
			// And output the result to stdout
			System.out.print(response.getXml());
			
		} catch (Exception e) {
			System.out.println("<error>" + e.toString() + "</error>");
		}

	}

}
