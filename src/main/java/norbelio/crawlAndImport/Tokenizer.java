package norbelio.crawlAndImport;

import java.util.Hashtable;

/**
 * Splits HTML-like text into string, element and error nodes, one per nextToken call, advancing
 * pos through buf.
 */
public class Tokenizer {
		
	private char buf[];
	private int pos;
	
	public Tokenizer(String data) {
		buf = data.toCharArray();
		pos = 0;
	}
	
	/**
	 * Returns null at end of input. Text that is only whitespace or &nbsp; is skipped, and
	 * scanning continues at the following '<'.
	 */
	public Node nextToken() {
		String remainder = new String(buf, pos, buf.length - pos);
		
		int startString = pos;
		
		// Skip spaces
		skipSpaces();
		if (pastEnd()) {
			return null;
		}
		
		// Look for a string
		try {
			for (;;) {
				if (pastEnd())
					break;
				char c = buf[pos];
				if (buf[pos] == '<')
					break;
				pos++;
			}
			int length = pos - startString;
			String string = new String(buf, startString, length);
			if (!onlySpaces(string)) {
				return new DefaultStringNode(string);
			}
		} catch(Exception e) {
			int x = 123;
			int y = x;
		}
		
		// Skip comments of the form  '<!-- ... -->'
		if (pos + 4 <= buf.length) {
			// There's enough data to look at
			if (buf[pos + 1] == '!' && buf[pos + 2] == '-' && buf[pos + 3] == '-') {
				// It looks like a comment
				pos += 4;
				while (pos+2 < buf.length) {
					if (buf[pos] == '-' && buf[pos + 1] == '-' && buf[pos + 2] == '>') {
						// We found the end of the comment
						pos += 3;
						
						// Skip this comment by calling ourself again
						return nextToken();
					}
					pos++;
				}
				
				// We found no end to the comment
				return new ErrorNode("Unterminated comment (err #5)");
			}
		}
		
		// Look for an element
		if (pastEnd()) {
			return null;
		}
		remainder = new String(buf, pos, buf.length - pos);
		int startElement = pos;
		boolean isStart = true;
		boolean isEnd = false;
		
		// Skip the '<' character
		pos++;
		
		// Check for an end element
		if (pastEnd()) {
			return new ErrorNode("Expected element name (err #1)");
		}
		if (buf[pos] == '/') {
			isStart = false;
			isEnd = true;
			pos++;
		}
		
		// Get the element name
		int startName = pos;
		skipName();
		// Input that ends right after a name is an error even when the name is complete, for
		// example "<br".
		if (pastEnd()) {
			return new ErrorNode("Expected element name (err #3)");
		}
		int nameLen = pos - startName;
		String name = new String(buf, startName, nameLen);
		Hashtable<String,String> attributes = new Hashtable<String,String>();
		
		// Get the attributes
		for (;;) {
			skipSpaces();
			remainder = new String(buf, pos, buf.length - pos);
			
			// Check for the end of the start element
			if (pastEnd()) {
				return new ErrorNode("Incomplete element (err #1)");
			}
			char c = buf[pos];
			if (c == '/') {
				// A "/>" marks the element as both a start and an end element, meaning a
				// self-closing element.
				isStart = true;
				isEnd = true;
				pos++;
				skipSpaces();
				if (pastEnd() || buf[pos] != '>') {
					return new ErrorNode("Incomplete element (err #4)");
				}
				c = buf[pos];
				// fall through
			}
			if (c == '>') {
				pos++;
				
				// Return a complete element
				int elementLength = pos - startElement;
				String definition = new String(buf, startElement, elementLength);
				DefaultElementNode elementNode = new DefaultElementNode(definition, name, isStart, isEnd);
				for (String attname : attributes.keySet()) {
					elementNode.setAttribute(attname, attributes.get(attname));
				}
				return elementNode;
			}
				
			// Get an attribute or parameter name
			if (nameChar(c,true)) {
				// Get the parameter name
				startName = pos;
				skipName();
				int nameLength = pos - startName;
				skipSpaces();
				if (pastEnd()) {
					return new ErrorNode("Invalid attribute definition at EOF (err #6)");
				}
				String attributeName = new String(buf, startName, nameLength);
				
				// See if the parameter has an '=' sign
				if (buf[pos] == '=') {
					pos++;
					//*** SHOULD WE JUST SKIP A STRING?
					skipSpaces();
					// There is no end check after skipSpaces, so "name=" at the end of input
					// throws ArrayIndexOutOfBoundsException.
					if (buf[pos] == '"') {
						// The paramter's value is a quoted string.
						String value = skipQuotedString();
						if (value == null) {
							return new ErrorNode("EOF in attribute string (err #7)");
						}
						
						// Get the paramter's name and value
						attributes.put(attributeName, value);
						continue;
						
					} else if (buf[pos] == '\'') {
						// The paramter's value is a quoted string.
						String value = skipQuotedString();
						if (value == null) {
							return new ErrorNode("EOF in attribute string (err #9)");
						}
						
						// Get the paramter's name and value
						attributes.put(attributeName, value);
						continue;
						
					} else {
						
						// The parameter's value is not quoted.
						// Skip a series of non-whitespace characters
						// and use them as the string.
						int startPos = pos;
						for (;;) {
							if (pastEnd()) {
								// The message reports the element name, not the attribute name.
								return new ErrorNode("Invalid value for attribute '" + name + "': EOF (err #10)");
							}
							c = buf[pos];
							if (c == '\n') {
								return new ErrorNode("Invalid value for attribute '" + name + "': EOL (err #10)");
							}
							// An unquoted value ends at a space, '/' or '>', so a value like a/b
							// is cut at the '/'. A tab or carriage return does not end it.
							if (c == ' ') {
								break;
							} else if (c == '/') {
								break;
							} else if (c == '>') {
								break;
							}
							pos++;
						}
						int len = pos - startPos;
						String value = new String(buf, startPos, len);
						attributes.put(attributeName, value);
						
						// Do the next attribute
						continue;
					}
				} else {
					// An attribute with no '=' gets an empty value; a repeated attribute name
					// keeps the last value.
					attributes.put(attributeName, "");
				}
				
				// The attribute has no '=' sign
				continue;
			}
			
			// Skip to the end of the element
			while (!pastEnd()) {
				if (buf[pos] == '>') {
					pos++;
					break;
				}
				pos++;
			}
			return new ErrorNode("Expected attribute definition (err #8)");
		}
	}
	
	/**
	 * pos must be on the opening quote. Backslash escapes \n, \r and \t are decoded, and any other
	 * escaped character is kept as is. Returns null at end of input, and pos ends just past the
	 * closing quote.
	 */
	private String skipQuotedString() {
		
		char endChar = buf[pos];
		pos++;
		StringBuffer str = new StringBuffer();
		while (!pastEnd()) {
			char c = buf[pos];
			if (c == endChar) {
				// Return the value
				pos++;
				return str.toString();
			}
			if (c == '\\') {
				pos++;
				if (pastEnd()) {
					return null;
				}
				char c2 = buf[pos];
				if (c2 == 'n') {
					str.append('\n');
				} else if (c2 == 'r') {
					str.append('\r');
				} else if (c2 == 't') {
					str.append('\t');
				} else {
					str.append(c2);
				}
			} else {
				str.append(c);
			}
			pos++;
		}
		return null;
	}
	
	private void skipName() {
		boolean first = true;
		while (!pastEnd()) {
			char c = buf[pos];
			if (!nameChar(c, first)) {
				break;
			}
			first = false;
			pos++;
		}
	}
	
	/**
	 * The first character must be a letter or '_'; later characters may also be digits or '-'.
	 * Colons and dots are not accepted.
	 */
	private boolean nameChar(char c, boolean first) {
		if (c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return true;
		}
		if (!first && ((c >= '0' && c <= '9') || c == '-')) {
			return true;
		}
		return false;
	}
	
	private void skipSpaces() {
		if (pastEnd()) {
			return;
		}
		for (;;) {
			if (buf[pos] != ' ' && buf[pos] != '\t' && buf[pos] != '\n' && buf[pos] != '\r') {
				return;
			}
			pos++;
			if (pastEnd()) {
				return;
			}
		}
	}
	
	private boolean pastEnd() {
		if (pos >= buf.length) {
			return true;
		}
		return false;
	}
	
	static boolean onlySpaces(String str) {
		// &nbsp; entities count as spaces, so "&nbsp; " is treated as empty.
		String s = str.replace("&nbsp;", "").trim();
		return s.equals("");
	}
	
}
