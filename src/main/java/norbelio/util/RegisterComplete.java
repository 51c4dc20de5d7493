package norbelio.util;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * Reads source lines from the file &lt;from&gt; and converts the null definitions of
 * entities, attributes, XPCs and panels into register calls, writing
 * the result to the file &lt;to&gt;.
 */
public class RegisterComplete
{


	/**
	 * Two arguments are required: the file to read and the file to write.
	 */
	public static void main(String[] args)
	{
		if (args.length != 2) {
			System.err.println("usage: RegisterComplete <from> <to>");
			System.exit(1);
		}
		try {

			InputStreamReader reader=new InputStreamReader(new FileInputStream(args[0]));
			PrintWriter out=new PrintWriter(new FileWriter(args[1]));
			
			LineNumberReader in = new LineNumberReader(reader);
			while (true) {
				// A line that matches none of the patterns is copied unchanged, keeping its
				// original whitespace.
				String line = in.readLine();
				int lineNo = in.getLineNumber();
				if (line == null) {
					break;
				}

				// Get rid of some whitespace
				String compressedLine = compressWhiteSpace(line);
				String newLine = null;
				// Converters are tried in order, and the first non-null result wins.
				newLine = convertAttribute(compressedLine, lineNo);
				if (newLine == null) {
					newLine = convertTable(compressedLine, lineNo);
				}
				if (newLine == null) {
					newLine = convertXpc(compressedLine, lineNo);
				}
				if (newLine == null) {
					newLine = convertPanel(compressedLine, lineNo);
				}
				if (newLine == null) {
					out.println(line);
				} else {
					out.println(newLine);
				}
			}

			in.close();
			out.close();


		} catch (IOException e) {
			System.err.println("Error: " + e);
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Collapse runs of spaces and tabs into a single space, and trim the result.
	 * 
	 * @param s
	 * @return
	 */
	private static String compressWhiteSpace(String s)
	{
		StringBuffer newStr = new StringBuffer();
		// Starting as true drops leading spaces and tabs.
		boolean lastWasSpace = true;
		while (s.length() > 0) {
			char c = s.charAt(0);
			s = s.substring(1);
			if (c == ' ' || c == '\t') {
				if (!lastWasSpace) {
					newStr.append(' ');
				}
				lastWasSpace = true;
				continue;
			}
			newStr.append(c);
			lastWasSpace = false;
		}
		// The trim removes the single trailing space left by trailing whitespace.
		return newStr.toString().trim();
	}

	/**
	 * Returns null when the line is not an "A_... = null;" declaration. Otherwise returns a
	 * register.attribute line.
	 */
	private static String convertAttribute(String s, int lineNo)
	{
		final String A_PREFIX1 = "private static final RAttrib A_";
		final String A_PREFIX2 = "public static final RAttrib A_";
		final String A_PREFIX3 = "private static final String A_";
		final String A_PREFIX4 = "public static final String A_";
		final String A_SUFFIX = " = null;";

		String name;
		if (s.startsWith(A_PREFIX1) && s.endsWith(A_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(A_PREFIX1.length());
			// Removing the prefix and " = null;" leaves the name, e.g. "Cust_id".
			name = name.substring(0, name.length() - A_SUFFIX.length());
		} else if (s.startsWith(A_PREFIX2) && s.endsWith(A_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(A_PREFIX2.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
		} else if (s.startsWith(A_PREFIX3) && s.endsWith(A_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(A_PREFIX3.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
		} else if (s.startsWith(A_PREFIX4) && s.endsWith(A_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(A_PREFIX4.length());
			name = name.substring(0, name.length() - A_SUFFIX.length());
		} else {
			// It does not look quite right.
			return null;
		}

		// A name with a space left in it was not a plain declaration, so the line is left alone.
		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			return null;
		}

		// Find the last underscore
		int pos = name.lastIndexOf("_");
		// With no underscore, or only a leading one, the error is reported on stdout and the line
		// itself is returned, so the error text mixes into the output.
		if (pos <= 0) {
			System.out.println("Error on line " + lineNo + ": Bad attribute name");
		} else {
			// Splits at the last underscore, e.g. "Cust_id" gives entity "Cust" and attribute
			// "id".
			String entity = name.substring(0, pos);
			String attrib = name.substring(pos + 1);
			s = "	" + (s.startsWith("public ") ? "public" : "private") + " static final RAttrib A_" + name + "	= register.attribute(T_" + entity + ", \"" + attrib + "\");";
		}

		return s;
	}


	/**
	 * Same pattern for "T_" table declarations, producing a register.table call.
	 */
	private static String convertTable(String s, int lineNo)
	{
		final String T_PREFIX1 = "private static final String T_";
		final String T_PREFIX2 = "private static final REntity T_";
		final String T_PREFIX3 = "public static final String T_";
		final String T_PREFIX4 = "public static final REntity T_";
		final String T_SUFFIX = " = null;";

		String name;
		if (s.startsWith(T_PREFIX1) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX1.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX2) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX2.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX3) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX3.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX4) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX4.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else {
			// It does not look quite right.
			return null;
		}

		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			return null;
		}

		// Find the last underscore
		int pos = name.lastIndexOf("_");
		// With no usable underscore, the default scope "phinza" is used and the whole name is the
		// entity.
		if (pos <= 0) {
			String scope = "phinza";
			String entity = name;
			s = "	" + (s.startsWith("public ") ? "public" : "private") + " static final REntity T_" + name + " = register.table(\"" + scope + "\", \"" + entity + "\");";
		} else {
			// The text before the last underscore is the scope, e.g. "crm_Cust" gives scope "crm"
			// and entity "Cust".
			String scope = name.substring(0, pos);
			String entity = name.substring(pos + 1);
			s = "	" + (s.startsWith("public ") ? "public" : "private") + " static final REntity T_" + name + " = register.table(\"" + scope + "\", \"" + entity + "\");";
		}

		return s;
	}


	private static String convertXpc(String s, int lineNo)
	{
		final String T_PREFIX1 = "private static final String XPC_";
		final String T_PREFIX2 = "private static final RXpc XPC_";
		final String T_SUFFIX = " = null;";

		String name;
		if (s.startsWith(T_PREFIX1) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX1.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX2) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX2.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else {
			// It does not look quite right.
			return null;
		}

		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			return null;
		}

		// Replace every underscore with a dot
		String xpc = name;
		while (true) {
			int pos = xpc.indexOf("_");
			if(pos < 0)
				break;
			// Every underscore becomes a dot, e.g. "norbelio_echo" becomes "norbelio.echo".
			xpc = xpc.substring(0, pos) + "." + xpc.substring(pos+1);
		};
		s = "	private static final RXpc XPC_" + name + " = register.xpcObject(\"" + xpc + "\");";
		return s;
	}


	private static String convertPanel(String s, int lineNo)
	{
		final String T_PREFIX1 = "private static final String P_";
		final String T_PREFIX2 = "private static final RPanel P_";
		final String T_SUFFIX = " = null;";

		String name;
		if (s.startsWith(T_PREFIX1) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX1.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else if (s.startsWith(T_PREFIX2) && s.endsWith(T_SUFFIX)) {
			// OK, this is one my it fits the pattern
			name = s.substring(T_PREFIX2.length());
			name = name.substring(0, name.length() - T_SUFFIX.length());
		} else {
			// It does not look quite right.
			return null;
		}

		if (name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0) {
			return null;
		}

		// The whole name is passed as the panel mode.
		String mode = name;
		s = "	private static final RPanel P_" + name + " = register.panel(\"" + mode + "\");";
		return s;
	}

}
