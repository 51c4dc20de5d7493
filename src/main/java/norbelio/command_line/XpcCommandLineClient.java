package norbelio.command_line;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.InputStreamReader;

public class XpcCommandLineClient {

	private void run(String args[]) throws EvnoriaException, IOException {

		// See if we're using Unicode
		int arg = 0;
		boolean useUnicode = false;
		// Repeated -unicode flags are accepted; each is consumed before the username and password
		// are read.
		while (arg < args.length && args[arg].equals("-unicode")) {
			useUnicode = true;
			arg++;
		}

		// See if we can work out the args
		if (args.length - arg != 2) {
			System.err.println("usage: " + getClass().getName() + " [-unicode] username password");
			System.exit(1);
		}
		String username = args[arg];
		String password = args[arg + 1];

		// Work out how to read from stdin
		InputStreamReader in = null;
		// Both branches read standard input as UTF-8, so the flag does not change how input is
		// decoded.
		if (!useUnicode) {
			// If unicode not specified, read as UTF-8 anyway.
			in = new InputStreamReader(System.in, "UTF-8");
			
		} else {
			// Read as UTF-8. May include some Unicode characters
			in = new InputStreamReader(System.in, "UTF-8");
		}

		// Read the input from System.in
		StringBuffer buffer = new StringBuffer();
		char arr[] = new char[4096];
		while (true) {
			int len = in.read(arr);
			// The loop reads standard input until end of stream, in chunks of up to 4096
			// characters.
			if (len <= 0) {
				break;
			}
			buffer.append(arr, 0, len);
		}
		in.close();
		XData input = new XData(buffer.toString());

		// Login to Xpc
		XpcSecurity security = XpcLogin.login("phinza", username, password);
		Xpc xpc = new Xpc(security);
		// The input is logged before the call so the log file exists even if the operation fails.
		String logfile = Xpc.LogXpcInput(input, username);

		// Call the service
		try {
			XData data = xpc.op(input);
			
			Xpc.LogXpcResult(logfile, "Completed");
			System.out.println(data.getXml());
			
		} catch (Exception e) {
			// A failed operation is logged, reported on standard error, and the process exits with
			// status 1.
			Xpc.LogXpcResult(logfile, "Error: " + e);
			System.err.println("Xpc call failed: " + e);
			System.exit(1);
		}
	}

	public static void main(String args[]) {
		XpcCommandLineClient obj = new XpcCommandLineClient();
		try {
			obj.run(args);
			System.exit(0);

		} catch (Exception e) {
			System.err.println("Xpc call failed: " + e);
			System.exit(1);
		}
	}
}
