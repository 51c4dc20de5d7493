/*
 * Turns a list of class names, one per line in a fixed input file, into servlet deployment XML
 * printed to standard output.
 */
package norbelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class GenerateServletDefs
{

	public static void main(String[] args)
	{
		try {
			// Open the spec file, and copy the lines to the output.
			File testFile = new File("c:\\temp\\aa.txt");
			BufferedReader input = null;
			input = new BufferedReader(new FileReader(testFile));
			String line = null;
			while ((line = input.readLine()) != null) {
				System.out.println("<servlet>");
				System.out.println("	<servlet-name>" + line.trim() + "</servlet-name>");
				System.out.println("	<servlet-class>" + line.trim() + "</servlet-class>");
				System.out.println("</servlet>");
			}

			// The file is read a second time so that every servlet element is printed before any
			// servlet-mapping element. For example, the line " Foo " becomes servlet Foo mapped to
			// /servlet/Foo.
			input = new BufferedReader(new FileReader(testFile));
			while ((line = input.readLine()) != null) {
				System.out.println("<servlet-mapping>");
				System.out.println("	<servlet-name>" + line.trim() + "</servlet-name>");
				System.out.println("	<url-pattern>/servlet/" + line.trim() + "</url-pattern>");
				System.out.println("</servlet-mapping>");
			}
			
		} catch (Exception e) {
			// Any failure, such as a missing input file, is printed rather than rethrown.
			System.out.println(e);
		}
	}

}
