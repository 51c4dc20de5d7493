/*
 * Generates a CruiseControl configuration by reading a server and layer definition file, then
 * expanding a template file in which TTCMD:name(args) commands are replaced by text, and printing
 * the result to standard output. createConfig first fills the servers and modules maps from the
 * definition file, then pushes a bottom level of environment values onto the variable stack and
 * calls parseTemplate. parseTemplate passes each line to convert, which dispatches the commands.
 * Each foreach command pushes a stack level, sets loop variables and recursively parses another
 * template file per item before popping, so variables set inside a loop vanish when it ends.
 */
package norbelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility to create the config file for CruiseControl.
 * 
 *
 */
public class CreateCruiseControlConfig {
	
	private static final String SERVER_TAG = "SERVER(";
	private static final String TOMCAT_TAG = ":TOMCAT(";
	private static final String PROJECT_TAG = ":PROJECT(";
	private static final String LAYER_TAG = ":LAYER(";
	private static final String PROJECT_LAYER_TAG = ":PROJECTLAYER(";
	private static final String PREFIX = "TTCMD:";

	private String homeDir = null;
	private String projectsDir = null;
	private String serversDir = null;
	private String cvsRoot = null;
	private String templateDir = null;
	/**
	 * Variable scopes, innermost last. getValue searches from the top down and setValue writes
	 * only the top level, so the stack must hold at least one level before any template is parsed.
	 */
	private Vector<Hashtable<String,String>> stack = new Vector<Hashtable<String,String>>();
	/**
	 * Servers by name; a later SERVER line with the same name replaces the earlier entry.
	 */
	private Hashtable<String,Server> servers = new Hashtable<String,Server>();
	/**
	 * Layers keyed by moduleName, which combines CVS module and tag, so the same module and tag
	 * used by several servers appears once in foreachModule.
	 */
	private Hashtable<String,Layer> modules = new Hashtable<String,Layer>();
	
	/**
	 * Signify a problem in the parsing.
	 */
	private class ParseException extends Exception {
		private static final long serialVersionUID = -4420113991544726436L;

		ParseException(String s) {
			super(s);
		}
	}
	
	/**
	 * Signify a problem with a template.
	 */
	private class TemplateException extends Exception {
		private static final long serialVersionUID = -4420113991544726436L;

		TemplateException(String s) {
			super(s);
		}
	}


	
	/**
	 * A server that starts tomcat and includes various project layers.
	 */
	private class Server {
		private String name;
		private String tomcatPort1;
		private String tomcatPort2;
		private String tomcatPort3;
		private Vector<Layer> projectLayers = new Vector<Layer>();
		
		Server(String def) {
			name = def;
		}
		String getName() {
			return name;
		}
		Iterable<Layer> getLayers() {
			return projectLayers;
		}
		void setTomcatPorts(String def) {
			// Get the three port numbers that will be used.
			
			int pos1 = def.indexOf(",");
			// Needs at least two commas: the first two ports are the text before and between them,
			// and the third is everything after the second comma, so a,b,c gives a, b and c.
			int pos2 = def.indexOf(",", pos1 + 1);
			
			tomcatPort1 = def.substring(0, pos1);
			tomcatPort2 = def.substring(pos1 + 1, pos2);
			tomcatPort3 = def.substring(pos2 + 1);
			
		}
		String getTomcatPort1() {
			return tomcatPort1;
		}
		String getTomcatPort2() {
			return tomcatPort2;
		}
		String getTomcatPort3() {
			return tomcatPort3;
		}
		
	}
		
	private class Layer {
		// A project layer that can be used in one or more servers.
		private String name;
		private String cvsModule;
		private String cvsTag;
		
		
		Layer(String def) {
			// The definition is a comma separated set of parameters.
			int pos1 = def.indexOf(",");
			// The format is name,module,tag and needs at least two commas; an empty module falls
			// back to the name, so core,, gives module core with an empty tag.
			int pos2 = def.indexOf(",", pos1 + 1);
			
			name = def.substring(0, pos1);
			cvsModule = def.substring(pos1 + 1, pos2);
			cvsTag = def.substring(pos2 + 1);
			
			if (cvsModule.equals("")) {
				cvsModule = name;
			}
		}
		String getName() {
			return name;
		}
		String getCvsModule() {
			return cvsModule;
		}
		String getCvsTag() {
			return cvsTag;
		}
		/**
		 * Used both as a template variable and as the modules key: module core with an empty tag
		 * gives core-latest, and with tag REL1 it gives core-REL1.
		 */
		String moduleName() {
			String s = cvsModule + "-";
			s += (cvsTag.equals("") ? "latest" : cvsTag);
			return s;
		}
	}
	
	private void pushStack() {
		Hashtable<String,String> level = new Hashtable<String,String>();
		stack.add(level);
	}
	
	/**
	 * The bottom level holds the environment values from createConfig, so a pop that would remove
	 * it is reported as a parse error.
	 */
	private void popStack() throws ParseException {
		if (stack.size() == 1) {
			throw new ParseException("Cannot pop stack - already at bottom level");
		}
		stack.remove(stack.size() - 1);
	}
	
	/**
	 * Returns null when no level defines the name; cmd_get passes that result straight back to
	 * convert.
	 */
	private String getValue(String name) {
		int num = stack.size();
		for (int i = num - 1; i >= 0; i--) {
			Hashtable<String,String> level = stack.elementAt(i);
			
			String val = level.get(name);
			if (val != null) {
				return val;
			}
		}
		return null;
	}
	
	private void setValue(String name, String value) {
		// A null value is stored as an empty string because Hashtable rejects null values; this
		// matters for a server without a TOMCAT section, whose port fields are still null.
		if (value == null) {
			value = "";
		}
		Hashtable<String,String> level = stack.elementAt(stack.size() - 1);
		level.put(name,  value);
	}
	
	// ====================================================
	//	Commands
	// ====================================================
	
	private void badArgs(String str, String[] args) throws ParseException {
		// Builds a message such as bad usage: foreachServer(template), not with parameters [a,b],
		// and always throws, so nothing after the call in the caller runs.
		String s = "bad usage: " + str + ", not with parameters [";
		String sep = "";
		for (int i = 0; i < args.length; i++) {
			s += sep + args[i];
			sep = ",";
		}
		s += "]";
		throw new ParseException(s);
	}
	
	/**
	 * Expands the named template once per server, with the server and port variables set in a
	 * fresh stack level; servers come out in Hashtable iteration order, not the order of the
	 * definition file.
	 */
	private String cmd_foreachServer(String[] args) throws ParseException, TemplateException {
		if (args.length != 1) {
			badArgs("foreachServer(template)", args);
		}
		pushStack();
		StringBuffer s = new StringBuffer();
		for (Server server : servers.values()) {
			setValue("server", server.getName());
			setValue("tomcatPort1", server.getTomcatPort1());
			setValue("tomcatPort2", server.getTomcatPort2());
			setValue("tomcatPort3", server.getTomcatPort3());
			String result = parseTemplate(args[0]);
			s.append(result);
		}
		popStack();
		return s.toString();
	}
	
	private String cmd_foreachServerLayer(String[] args) throws ParseException, TemplateException {
		if (args.length != 1) {
			throw new ParseException("bad usage: foreachServerLayer(template)");
		}
		
		// Get the currently selected server 
		pushStack();
		// Normally set by an enclosing foreachServer, but because the lookup searches every level,
		// a set command at an outer level also satisfies it.
		String serverName = getValue("server");
		if (serverName == null) {
			throw new ParseException("foreachServerLayer: no current server - use TTCMD:foreachServer() first");
		}
		
		Server server = servers.get(serverName);
		if (server == null) {
			throw new ParseException("foreachServerLayer: unknown server: " + serverName);
		}
		
		// Invoke the first parameter, once for each layer for this server.
		StringBuffer s = new StringBuffer();
		// Layers come in the order their PROJECTLAYER tags appeared on the server's line, and each
		// iteration overwrites the same four variables in the new level.
		for (Layer layer : server.getLayers()) {
			setValue("layer", layer.getName());
			setValue("cvsModule", layer.getCvsModule());
			setValue("cvsTag", layer.getCvsTag());
			setValue("moduleName", layer.moduleName());
			String result = parseTemplate(args[0]);
			s.append(result);
		}
		popStack();
		return s.toString();
	}
	
	private String cmd_foreachModule(String[] args) throws ParseException, TemplateException {
		if (args.length != 1) {
			throw new ParseException("bad usage: foreachLayer(template)");
		}
		pushStack();
		StringBuffer s = new StringBuffer();
		// Unlike foreachServerLayer this sets no layer variable, so get(layer) here sees only an
		// outer value.
		for (Layer layer : modules.values()) {
			setValue("moduleName", layer.moduleName());
			setValue("cvsModule", layer.getCvsModule());
			setValue("cvsTag", layer.getCvsTag());
			String result = parseTemplate(args[0]);
			s.append(result);
		}
		popStack();
		return s.toString();
	}
	
	private String cmd_get(String[] args) throws ParseException {
		if (args.length != 1) {
			throw new ParseException("bad usage: get(property)");
		}
		return getValue(args[0]);
	}
	
	private String cmd_set(String[] args) throws ParseException {
		if (args.length != 2) {
			throw new ParseException("bad usage: set(propertyName, value)");
		}
		setValue(args[0],  args[1]);
		return "";
	}
	
	private String[] getParams(String str) {
		// Get the parameters inside (), separated by commas. Only the last one is trimmed.
		Vector<String> params = new Vector<String>();
		while (true) {
			int pos = str.indexOf(",");
			if (pos < 0) {
				break;
			}
			// There is no quoting, so every comma splits; a, b ,c gives a, ' b ' and c, and an
			// empty string gives one empty parameter.
			String param = str.substring(0, pos);
			params.add(param);
			str = str.substring(pos + 1);
		}
		// Add one more (the last param, or only one)
		params.add(str.trim());

				
		// Convert it to a string array
		Object[] objectArr = params.toArray();
		String[] arr = new String[objectArr.length];
		for (int i = 0; i < objectArr.length; i++) {
			arr[i] = (String) objectArr[i];
		}
		return arr;
	}
	
	private String convert(String buffer) throws ParseException, TemplateException {
		StringBuffer out = new StringBuffer();
		
		while (true) {
			// Look for our prefix
			int pos = buffer.indexOf(PREFIX);
			if (pos < 0) {
				out.append(buffer);
				return out.toString();
			}
			out.append(buffer.substring(0, pos));
			buffer = buffer.substring(pos + PREFIX.length());

			// The command name runs from just after the prefix to the first '(' and must be
			// non-empty; the arguments end at the first ')' after it, so an argument cannot
			// contain ')'.
			int start = buffer.indexOf("(");
			if (start <= 0) {
				throw new ParseException("Expected '('");
			}
			int end = buffer.indexOf(")", start + 1);
			if (end <= 0) {
				throw new ParseException("Expected ')'");
			}
			String cmd = buffer.substring(0, start);
			String paramStr = buffer.substring(start + 1, end);
			String params[] = getParams(paramStr);
			
			String result = "";
			if (cmd.equals("foreachServer")) {
				result = cmd_foreachServer(params);
			} else if (cmd.equals("foreachServerLayer")) {
				result = cmd_foreachServerLayer(params);
			} else if (cmd.equals("foreachModule")) {
				result = cmd_foreachModule(params);
			} else if (cmd.equals("get")) {
				result = cmd_get(params);
			} else if (cmd.equals("set")) {
				result = cmd_set(params);
			} else {
				throw new ParseException("Unknown command: TTCMD:" + cmd);
			}
			// Command output goes into out, not back into buffer, so text returned by get or by a
			// nested template is not scanned again for TTCMD.
			out.append(result);
			
			// Go round again...
			buffer = buffer.substring(end + 1);
		}
	}
	

	/**
	 * Records the template name in the top stack level, then reads the file from templateDir and
	 * converts it one line at a time, so a command must fit on one line and every output line ends
	 * with a newline.
	 */
	private String parseTemplate(String template) throws ParseException, TemplateException {
		// Remember the current template.
		setValue("template", template);
			
		int lineNo = 1;
		try {
			String filename = templateDir + File.separator + template;
			BufferedReader in = new BufferedReader(new FileReader(filename));
			StringBuffer out = new StringBuffer();
			while (true) {
				String line = in.readLine();
				if (line == null) {
					return out.toString();
				}
	
				// Convert it in situ.
				out.append(convert(line));
				out.append("\n");
				lineNo++;
			}
		} catch (IOException e) {
			// Only IOException and ParseException are wrapped with this template's name and line;
			// a TemplateException from a nested template passes through unchanged, so the message
			// names the innermost template.
			throw new TemplateException("\nError in template " + template + " on line " + lineNo + ": " + e.getMessage());
		} catch (ParseException e) {
			throw new TemplateException("\nError in template " + template + " on line " + lineNo + ": " + e.getMessage());
		}
	}
	
	private void createConfig(
						String homeDir,
						String projectsDir,
						String serversDir,
						String cvsRoot,
						String serverLayersFile,
						String template
					)
			throws ParseException, IOException, TemplateException
	{		
		// Remember these values in fields.
		this.homeDir = homeDir;
		this.projectsDir = projectsDir;
		this.serversDir = serversDir;
		this.cvsRoot = cvsRoot;
		// Templates are always read from a templates directory under the home directory, and
		// parseTemplate needs this field set first.
		this.templateDir = homeDir + File.separator + "templates";
		
		// Parse the server definitions
		BufferedReader in = new BufferedReader(new FileReader(serverLayersFile));
		Server currentServer = null;
		int lineNo = 1;
		while (true) {
			String line = in.readLine();
			if (line == null) {
				break;
			}

			if (line.startsWith(SERVER_TAG)) {
				// Get the server name
				line = line.substring(SERVER_TAG.length());
				int pos = line.indexOf(")");
				currentServer = new Server(line.substring(0, pos));
				servers.put(currentServer.getName(), currentServer);
				line = line.substring(pos + 1);

				// Loop and parse the other details
				Hashtable<String,Layer> layersForCurrentServer = new Hashtable<String,Layer>();
				// Layer definitions are local to one SERVER line, so a PROJECTLAYER must name a
				// LAYER defined earlier on the same line.
				while (!line.equals("")) {
					if (line.startsWith(TOMCAT_TAG)) {
						// Get the tomcat ports
						line = line.substring(TOMCAT_TAG.length());
						pos = line.indexOf(")");
						currentServer.setTomcatPorts(line.substring(0, pos));
						line = line.substring(pos + 1);
						
					} else if (line.startsWith(LAYER_TAG)) {
						// Get the layer definition
						line = line.substring(LAYER_TAG.length());
						pos = line.indexOf(")");
						Layer layer = new Layer(line.substring(0, pos));
						line = line.substring(pos + 1);
						layersForCurrentServer.put(layer.name,  layer);
						
					} else if (line.startsWith(PROJECT_TAG)) {
						// Skip the project definition
						pos = line.indexOf(")");
						line = line.substring(pos + 1);
						
					} else if (line.startsWith(PROJECT_LAYER_TAG)) {
						// Get the layer name
						line = line.substring(PROJECT_LAYER_TAG.length());
						// :PROJECTLAYER( never matches the :PROJECT( test because the character
						// after PROJECT differs, so the order of these branches does not matter.
						pos = line.indexOf(")");
						String name = line.substring(0, pos);
						line = line.substring(pos + 1);
						
					
						// Get the required layer
						Layer layer = layersForCurrentServer.get(name);
						
						// Add the layer to the server
						currentServer.projectLayers.add(layer);
						
						// Add the module (for the foreachModule command)
						modules.put(layer.moduleName(), layer);
					} else {
						// Any text that does not start with a known tag, including stray
						// characters after a section, stops parsing of the whole file.
						throw new ParseException("Confused about server definition: " + line);
					}
				}
			
			}
			lineNo++;
		}

		// Get the current environment (relevant for some tags).
		Hashtable<String,String> hash = new Hashtable<String,String>();
		// This map becomes the bottom stack level, so these names can be read with get in any
		// template, and a set in the top-level template writes into it.
		hash.put("templateDir", templateDir);
		hash.put("TTCIS_HOME", this.homeDir);
		hash.put("TTCIS_PROJECTS", this.projectsDir);
		hash.put("TTCIS_SERVERS", this.serversDir);
		hash.put("TTCIS_CVSROOT", this.cvsRoot);
		stack.add(hash);

		// Create the file as output
		String out = parseTemplate(template);
		// The text is built fully before printing, so nothing reaches standard output when an
		// error occurs.
		System.out.println(out);
	}
	
	/**
	 * Create the file.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Let's go
		CreateCruiseControlConfig cccc = new  CreateCruiseControlConfig();
		if (args.length != 6) {
			// Any other number of arguments prints the usage line and exits with status 1 before
			// any file is read.
			System.out.println("usage: "
					+ cccc.getClass().getName() 
					+ " TTCIS_HOME TTCIS_PROJECTS TTCIS_SERVERS TTCIS_CVSROOT serversAndLayersListFile templateName");
			System.exit(1);
		}
		String TTCIS_HOME = args[0];
		String TTCIS_PROJECTS = args[1];
		String TTCIS_SERVERS = args[2];
		String TTCIS_CVSROOT = args[3];
		String serverDefs = args[4];
		String templateName = args[5];
		
		try {
			cccc.createConfig(TTCIS_HOME, TTCIS_PROJECTS, TTCIS_SERVERS, TTCIS_CVSROOT, serverDefs, templateName);
			// The exit status is 0 only on success. The exception branches print an error and the
			// process then exits with status 1.
			System.exit(0);
			
		} catch (ParseException e) {
			System.err.println("Error: " + e.toString());
			
		} catch (TemplateException e) {
			System.err.println("Error: " + e.toString());
			
		} catch (IOException e) {
			System.err.println("Error: " + e.toString());
			
		}
		System.exit(1);
	}
}
