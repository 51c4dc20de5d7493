/*
 * Holds one layer of the data dictionary: its name, type, path and version-control settings, read
 * from a project XML node and written back, plus in-memory tables of the definitions found under
 * the layer's directory. checkLoaded scans the layer's subdirectories through configFiles, builds
 * each definition object from its file name, and swaps freshly filled tables into the fields
 * rather than filling the live ones. The add methods insert into the live tables and refuse
 * duplicates, while the get and Iterable methods read them. Translatable strings live in
 * colon-separated text files per string set and language. writeStringToFile and readStringFromFile
 * define that line format, which the save, append and machine-translate methods use to rewrite or
 * extend those files.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

public class TProject
{
	/**
	 * Kind of layer; each constant carries the lower-case code that the constructor matches
	 * against the XML "type" element and that writeXml writes back.
	 */
	@Deprecated()
	public enum LayerType
	{
		PARC("parc"),
		DIRECTORY("directory");
		
		private String code;
		LayerType(String code)
		{
			this.code = code;
		}
		/**
		 * Package-private; the constructor compares it case-sensitively, so "Parc" does not match
		 * PARC.
		 */
		String getCode()
		{
			return code;
		}
	}
	
	static Logger logger = LoggerFactory.getLogger(TProject.class);
	/**
	 * Project properties set by the constructor and written by writeXml; the path may be absolute
	 * or relative to the development directory, see getAbsolutePath.
	 */
	private String property_name = "";
	private LayerType property_type = LayerType.DIRECTORY;
	private String property_path = "";
	private String property_cvsModule = "";
	private String property_cvsTag = "";

	/**
	 * Live definition tables. checkLoaded replaces each one with a new table rather than clearing
	 * it. Entities are keyed by DDEntity.getId, strings by their original text, and the rest by
	 * name.
	 */
	private Hashtable<String,DDEntity>		entityListHashtable = new Hashtable<String,DDEntity>();
	private Hashtable<String,DDUiModule>	uiModuleHashtable = new Hashtable<String,DDUiModule>();
	private Hashtable<String,DDMenuOption>	menuOptionHashtable = new Hashtable<String,DDMenuOption>();
	private Hashtable<String,DDMenu>		menuHashtable = new Hashtable<String,DDMenu>();
	private Hashtable<String,DDPopup>		popupHashtable = new Hashtable<String,DDPopup>();
	private Hashtable<String,DDValidator>	validatorHashtable = new Hashtable<String,DDValidator>();
	/**
	 * Sorted sets, so the save and translate loops visit string sets and languages in alphabetical
	 * order; checkLoaded fills them from strings file names.
	 */
	private TreeSet<String>					stringSetList = new TreeSet<String>();
	private TreeSet<String>					languageList = new TreeSet<String>();
	private Hashtable<String,DDString>		stringsHashtable = new Hashtable<String,DDString>();
	private Hashtable<String,DDPermission>	permissionsHashtable = new Hashtable<String,DDPermission>();
	private Hashtable<String,DDPrivilege>	privilegeHashtable = new Hashtable<String,DDPrivilege>();
	private Hashtable<String,DDJspHeader>	jspHeaderHashtable = new Hashtable<String,DDJspHeader>();
	private Hashtable<String,DDFieldType>	fieldTypeHashtable = new Hashtable<String,DDFieldType>();
	
	/**
	 * Placeholder alternate written for every language when a new string is appended, before any
	 * translation exists.
	 */
	private static final String STRING_NOT_DEFINED = "NOT_DEFINED";
	/**
	 * String set given to strings added at run time; their lines go to
	 * strings.new.<language>.new.res.
	 */
	private static final String STRING_SET_NEW = "new";
	/**
	 * Only this set is saved into the layer's own strings folder by saveAllStringsToFile; other
	 * sets go to the local config folder.
	 */
	private static final String STRING_CORE_SET = "core";
	public static final String   STRINGS_DIRECTORY="strings";
	/**
	 * Strings files are named prefix + set + "." + language + suffix, e.g. strings.core.en_au.res;
	 * configFiles selects them by this prefix and suffix.
	 */
	protected static final String STRINGS_FILENAME_PREFIX = "strings.";
	protected static final String STRINGS_FILENAME_SUFFIX = ".res";

	
	/**
	 * Reads only the project properties from the node; the definition tables stay empty until
	 * checkLoaded runs.
	 */
	public TProject(NorbeLio dataDictionary, XNodes node) throws RepositoryException
	{
		property_name = node.getText("name");
		String type = node.getText("type");
		
		property_type = LayerType.DIRECTORY;
		// An unknown type code leaves DIRECTORY in place; e.g. "parc" selects PARC, but "PARC" or
		// "dir" fall back to DIRECTORY.
		for (LayerType lt : LayerType.values()) {
			if (type.equals(lt.getCode())) {
				property_type = lt;
				break;
			}
		}
		property_path = node.getText("path");
		property_cvsModule = node.getText("cvsModule");
		property_cvsTag = node.getText("cvsTag");
	}

	/**
	 * Writes the project as a <project> element with one child per property, passing nesting
	 * levels 1 and 2 to the writer. Because |= does not short-circuit, every line is written, and
	 * the result is true if any write call returned true.
	 */
	protected boolean writeXml(PrintWriter pw)
	{
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<project>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "name", property_name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "type", property_type.getCode());
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "path", property_path);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cvsModule", property_cvsModule);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cvsTag", property_cvsTag);
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</project>");
		return isOutput;
	}
	
	public String getName()
	{
		return property_name;
	}
	public void setName(String property_name)
	{
		this.property_name = property_name;
	}
	public LayerType getType()
	{
		return property_type;
	}
	public void setType(LayerType newType)
	{
		this.property_type = newType;
	}
	public String getPath()
	{
		return property_path;
	}
	public void setPath(String newPath)
	{
		this.property_path = newPath;
	}
	
	/**
	 * Only a leading '/' marks an absolute path; anything else is joined to
	 * NorbeLio.getDevelDir(). E.g. path "layers/base" under devel dir D gives D + separator +
	 * "layers/base". The result is not checked for existence.
	 */
	public String getAbsolutePath() throws RepositoryException
	{
		if (property_path.startsWith("/")) {
			return property_path;
		}
		String dir = NorbeLio.getDevelDir() + File.separatorChar + property_path;
		return dir;
	}
	
	/**
	 * Returns the configuration files in a particular directory of this layer,
	 * sorted, whose names match the optional prefix and suffix.
	 */
	public Enumeration<NorbelioConfigFile> configFiles(String subdirectory, String prefix, String suffix) throws XpcException, RepositoryException
	{
		// A missing or unreadable directory gives an empty enumeration. A null prefix or suffix
		// matches any name. The table only collects the matches; the order comes from the natural
		// ordering of NorbelioConfigFile.
		Hashtable<String,NorbelioConfigFile> filenames = new Hashtable<String,NorbelioConfigFile>();

		String path = getAbsolutePath() + File.separator + subdirectory;
		File file = new File(path);
		if (file.canRead() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				// Prefix and suffix are plain string tests on the file name; e.g. "entity." and
				// ".xml" accept entity.abc.xml. The trailing dot in prefixes such as "menu." keeps
				// menuOption.*.xml out of the menu scan.
				if ((prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix))) {
					// The variable path is reused here for each matching file's own absolute path,
					// which the config file object keeps.
					path = files[i].getAbsolutePath();
					NorbelioConfigFile cfgFile = new NorbelioConfigFile(name, path, this);
					filenames.put(name, cfgFile);
				}
			}
		}
		
		/*
		 * Sort the files
		 */
		Vector<NorbelioConfigFile> newList = new Vector<NorbelioConfigFile>();
		// Hashtable enumeration order is unspecified, so the values are copied into a Vector and
		// sorted. checkLoaded therefore reads each kind of file in NorbelioConfigFile order, which
		// matters for strings, where the first file read for a text fixes its set.
		Enumeration<NorbelioConfigFile> enumx = filenames.elements();
		while (enumx.hasMoreElements()) {
			NorbelioConfigFile cfgFile = enumx.nextElement();
			newList.add(cfgFile);
		}
		Collections.sort(newList);
		return newList.elements();
	}
	
	/**
	 * Returns subDirectory joined to the layer's absolute path. With createDirectory set, any
	 * missing directories are made first; otherwise the returned path may not exist.
	 */
	public String configDirectory(String subDirectory, boolean createDirectory) throws RepositoryException
	{
		// If the directory is subDirectory of this layer
		String layerDir = getAbsolutePath();
		if (layerDir == null)
			throw new RepositoryException("Layer directory does not exist: " + property_name + ": " + layerDir);
		String dirPath = layerDir + File.separator + subDirectory;
		File file = new File(dirPath);
		if (! file.exists() && createDirectory)
			file.mkdirs();
		return dirPath;
	}

	/**
	 * A null or empty subDirectory returns filename unchanged, not joined to the layer directory;
	 * otherwise the file sits in configDirectory(subDirectory).
	 */
	public String configFilename(String subDirectory, String filename, boolean createDirectory) throws RepositoryException
	{
		if (subDirectory == null || subDirectory.equals(""))
			return filename; 	// The mainline config file
		
		return configDirectory(subDirectory, createDirectory) + File.separator + filename;
	}




	
	/**
	 * Shows the layer by its name only.
	 */
	@Override
	public String toString()
	{
		return property_name;
	}
	
	// ======================================================
	// == Access to the layer's data dictionary entities
	// ======================================================

	@Deprecated
	protected DDEntity addEntity(String scopeType, String scope, String name) throws RepositoryException
	{
		// Returns null if an entity with the same id is already in the table, leaving that entry
		// in place; otherwise the new entity is stored and returned. The EntityType overload below
		// follows the same rule.
		String id = DDEntity.getId(scopeType, scope, name);
		DDEntity entity = entityListHashtable.get(id);
		if (entity != null)
			return null;
		entity = new DDEntity(scopeType, scope, name, this);
		entityListHashtable.put(id, entity);
		return entity;
	}
	
	protected DDEntity addEntity(EntityType scopeType, String scope, String name) throws RepositoryException
	{
		String id = DDEntity.getId(scopeType, scope, name);
		DDEntity entity = entityListHashtable.get(id);
		if (entity != null)
			return null;
		entity = new DDEntity(scopeType, scope, name, this);
		entityListHashtable.put(id, entity);
		return entity;
	}
	
	@Deprecated
	public DDEntity getEntity(String scopeType, String scope, String name) throws RepositoryException
	{
		String id = DDEntity.getId(scopeType, scope, name);
		DDEntity entity = entityListHashtable.get(id);
		return entity;
	}
	
	public DDEntity getEntity(EntityType scopeType, String scope, String name) throws RepositoryException
	{
		String id = DDEntity.getId(scopeType, scope, name);
		DDEntity entity = entityListHashtable.get(id);
		return entity;
	}
	
	/**
	 * Same rule as the other add methods: a name already in the table yields null and the stored
	 * menu is kept; a new name creates, stores and returns the menu.
	 */
	protected DDMenu addMenu(String name) throws RepositoryException
	{
		DDMenu menu = menuHashtable.get(name);
		if (menu == null) {
			menu = DDMenu.constructNewMenu(name, this);
			menuHashtable.put(name, menu);
			return menu;
		}
		return null;
	}
	
	public DDMenu getMenu(String name) throws RepositoryException
	{
		DDMenu menu = menuHashtable.get(name);
		return menu;
	}
	
	protected DDUiModule addUiModule(String className) throws RepositoryException
	{
		// Unlike the other add methods, a null class name returns null instead of throwing.
		if (className == null)
			return null;
		DDUiModule uim = uiModuleHashtable.get(className);
		if (uim == null) {
			uim = new DDUiModule(className, this);
			uiModuleHashtable.put(className, uim);
			return uim;
		}
		return null;
	}
	
	public DDUiModule getUiModule(String className)
	{
		return uiModuleHashtable.get(className);
	}
	
	protected DDMenuOption addMenuOption(String name) throws RepositoryException
	{
		// A null name is rejected with an exception, as in addJspHeader, addFieldType and
		// addPopup.
		if (name == null)
			throw new RepositoryException("addMenuOption: name may not be null");
		DDMenuOption option = menuOptionHashtable.get(name);
		if (option == null) {
			option = DDMenuOption.constructNewMenuOption(name, this);
			menuOptionHashtable.put(name, option);
			return option;
		}
		return null;
	}
	
	public DDMenuOption getMenuOption(String name)
	{
		return menuOptionHashtable.get(name);
	}

	protected DDJspHeader addJspHeader(String name) throws RepositoryException
	{
		if (name == null)
			throw new RepositoryException("addJspHeader: name may not be null");
		DDJspHeader jspHeader = jspHeaderHashtable.get(name);
		if (jspHeader == null) {
			jspHeader = DDJspHeader.constructNewJspHeader(name, this);
			jspHeaderHashtable.put(name, jspHeader);
			return jspHeader;
		}
		return null;
	}

	public DDJspHeader getJspHeader(String name)
	{
		return jspHeaderHashtable.get(name);
	}

	protected DDFieldType addFieldType(String name) throws RepositoryException
	{
		if (name == null)
			throw new RepositoryException("addFieldType: name may not be null");
		DDFieldType fieldtype = fieldTypeHashtable.get(name);
		if (fieldtype == null) {
			fieldtype = DDFieldType.constructNewFieldType(name, this);
			fieldTypeHashtable.put(name, fieldtype);
			return fieldtype;
		}
		return null;
	}

	public DDFieldType getFieldType(String name)
	{
		return fieldTypeHashtable.get(name);
	}

	protected DDPopup addPopup(String name) throws RepositoryException
	{
		if (name == null)
			throw new RepositoryException("addPopup: name may not be null");
		DDPopup popup = popupHashtable.get(name);
		if (popup == null) {
			popup = new DDPopup(name, this);
			popupHashtable.put(name, popup);
			return popup;
		}
		return null;
	}
	
	public DDPopup getPopup(String name)
	{
		return popupHashtable.get(name);
	}
	
	protected DDValidator addValidator(String uim, String name) throws RepositoryException
	{
		if (uim == null)
			throw new RepositoryException("addValidator: uim parameter may not be null");
		if (name == null)
			throw new RepositoryException("addValidator: name parameter may not be null");
		// Validators are keyed by name alone, so a second validator with the same name but a
		// different uim is refused with null.
		DDValidator validator = validatorHashtable.get(name);
		if (validator == null) {
			validator = new DDValidator(uim, name, this);
			validatorHashtable.put(name, validator);
			return validator;
		}
		return null;
	}
	
	public DDValidator getValidator(String name)
	{
		return validatorHashtable.get(name);
	}
	
	/**
	 * Find a data dictionary entity.
	 */
	public DDEntity findEntity(String scopeType, String scope, String name) throws RepositoryException
	{
		// Check for simple errors first.
		if (scopeType == null || scope == null || name == null)
			return null;
		
		// Return the entity if it exists
		DDEntity entity = entityListHashtable.get(DDEntity.getId(scopeType, scope, name));
		// Any null argument was answered with null above without a lookup; otherwise this gives
		// the same result as getEntity with the same arguments.
		return entity;
	}
	
	
	
	// ======================================================
	// == Access to the layer's strings
	// ======================================================
	
	public DDString getString(String original)
	{
		// Looks up by the exact original text, the key that readStringFromFile and
		// addNewStringToXmlFiles use; null if the layer has no such string.
		DDString str = stringsHashtable.get(original);
		return str;
	}
	
	/**
	 * Records a string found at run time in the "new" set, replacing any entry with the same
	 * original text whatever its set, then appends one line per known language with the
	 * NOT_DEFINED alternate. With no languages loaded, the string is kept in memory only. It does
	 * not add "new" to stringSetList, so saveAllStringsToFile rewrites that set only if
	 * checkLoaded found files for it.
	 */
	protected synchronized void addNewStringToXmlFiles(String original, String sourceFile)  throws EvnoriaException
	{
		/*
		 * Add the string to the 'new' set.
		 */
		DDString newString = new DDString(original, STRING_SET_NEW, sourceFile);
		stringsHashtable.put(original, newString);
		
		/*
		 * Save the new strings to the file.
		 */
		for (String language : languageList) {
			// E.g. language en_au gives strings.new.en_au.new.res; checkLoaded reads it back as
			// set "new" after stripping ".new" from the language part.
			String filename = STRINGS_FILENAME_PREFIX + STRING_SET_NEW + "." + language + ".new" + STRINGS_FILENAME_SUFFIX;
			String path = configFilename(STRINGS_DIRECTORY, filename, true);

			try {
				//Open the strings file
				FileOutputStream os = new FileOutputStream(path, true); // true means append
				if (os == null)
					throw new RepositoryException("Could not open/create '" + path + "'");
				OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
				
				// Only this one line is appended; existing lines in the file are kept.
				writeStringToFile(out, original, STRING_NOT_DEFINED, sourceFile);
				
				// End the string
				out.close();
				os.close();
				
			} catch (IOException e) {
				throw new RepositoryException("DataDictionary.getAltLangString: Could not add string to end of " + path + ": " + e);
			}
		}
	}
	
	/**
	 * Writes one record: original, ':', alternate, ':', source file, newline. Backslash, colon and
	 * newline in the first two fields are written as \\, \: and \n, so the two separators stay
	 * unambiguous; e.g. original "a:b" is written as a\:b. The source file is written as is, since
	 * readStringFromFile takes the rest of the line as the third field.
	 */
	private void writeStringToFile(OutputStreamWriter pw, String original, String alternate, String sourceFile) throws IOException
	{
		// Output the special (encoded) version of the original message
		char[] arr = original.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			switch (arr[i]) {
			case '\\':
				pw.write('\\'); pw.write('\\');
				break;
			case ':':
				pw.write('\\'); pw.write(':');
				break;
			case '\n':
				pw.write('\\'); pw.write('n');
				break;
			default:
				pw.write(arr[i]);
			}
		}
		// Separator after the original field; readStringFromFile stops at the first colon not
		// preceded by a backslash.
		pw.write(':');

		// Output the special (encoded) version of the alternate message
		if (alternate == null)
			alternate = "";
		// A null alternate has become an empty field; it is escaped with the same three rules as
		// the original.
		arr = alternate.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			switch (arr[i]) {
			case '\\':
				pw.write('\\'); pw.write('\\');
				break;
			case ':':
				pw.write('\\'); pw.write(':');
				break;
			case '\n':
				pw.write('\\'); pw.write('n');
				break;
			default:
				pw.write(arr[i]);
			}
		}
		pw.write(':');

		// Add the filename of the source file, and end the string
		pw.write(sourceFile);
		// Newlines inside the fields were escaped, so each record is exactly one line for readLine
		// in checkLoaded.
		pw.write("\n");
	}
	
	/**
	 * Rewrites every string set in every known language from the in-memory table. Each file is
	 * first written in full under a temporary name ending in ".new". That name lacks the ".res"
	 * suffix, so checkLoaded never picks it up. The file is then passed with the final path to
	 * DDSavableAsFile.installFile.
	 */
	protected synchronized void saveAllStringsToFile()  throws RepositoryException
	{
		for (String stringSet : stringSetList) {
			for (String language : languageList) {
				String filename = STRINGS_FILENAME_PREFIX + stringSet + "." + language + STRINGS_FILENAME_SUFFIX;
				String tmpName = STRINGS_FILENAME_PREFIX + stringSet + "." + language + ".new";

				String path, tmpPath;
				// E.g. set core, language en_au gives strings.core.en_au.res in the layer strings
				// folder, which configFilename creates if missing.
				if (stringSet.equals(STRING_CORE_SET)) {
					// Core strings in the layer's strings folder
					path = configFilename(STRINGS_DIRECTORY, filename, true);
					tmpPath = configFilename(STRINGS_DIRECTORY, tmpName, true);
				} else {
					// Other string sets in the local config folder
					path = TtConfig.cfgLocalFilename(STRINGS_DIRECTORY, filename);
					tmpPath = TtConfig.cfgLocalFilename(STRINGS_DIRECTORY, tmpName);
				}

					
				try {
					//Open the strings file
					FileOutputStream os = new FileOutputStream(tmpPath, false); // false meaning truncate
					if (os == null)
						throw new RepositoryException("Could not open/create '" + tmpPath + "'");
					OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
					
					// Lines come out in Hashtable order, not sorted. Strings of other sets are
					// skipped, and getAlternate supplies this language's text for the alternate
					// field.
					Enumeration<DDString> strings = stringsHashtable.elements();
					while (strings.hasMoreElements()) {
						DDString string = strings.nextElement();
						if (!string.getStringSet().equals(stringSet))
							continue;
						String original = string.getString();
						String alternate = string.getAlternate(language);
						String sourceFile = string.getSourceFile();
						writeStringToFile(out, original, alternate, sourceFile);	
					}
					out.close();
					os.close();
					
				} catch (IOException e) {
					throw new RepositoryException("DataDictionary.getAltLangString: Could not add string to end of " + tmpPath + ": " + e);
				}
				
				// Reached only after the temporary file is written and closed; an IOException
				// above throws before this call, so the final path is not touched by this method
				// in that case.
				DDSavableAsFile.installFile(tmpPath, path);
			}
		}
	}
	
	/**
	 * Uses the same loop and temporary-file scheme as saveAllStringsToFile, but the alternate
	 * comes from DDString.doMachineTranslate, and every set, core or not, is written in the
	 * layer's strings folder. The language ja_JP, matched ignoring case, is skipped and its files
	 * are left as they are.
	 */
	protected synchronized void machineTranslateAllStrings()  throws RepositoryException
	{
		for (String stringSet : stringSetList) {
			for (String language : languageList) {
				if (language.equalsIgnoreCase("ja_JP"))
					continue;
				
				String filename = STRINGS_FILENAME_PREFIX + stringSet + "." + language + STRINGS_FILENAME_SUFFIX;
				String tmpName = STRINGS_FILENAME_PREFIX + stringSet + "." + language + ".new";
				String path = configFilename(STRINGS_DIRECTORY, filename, true);
				String tmpPath = configFilename(STRINGS_DIRECTORY, tmpName, true);

				try {
					//Open the strings file
					FileOutputStream os = new FileOutputStream(tmpPath, false); // false meaning truncate
					if (os == null)
						throw new RepositoryException("Could not open/create '" + tmpPath + "'");
					OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
					
					Enumeration<DDString> strings = stringsHashtable.elements();
					while (strings.hasMoreElements()) {
						DDString string = strings.nextElement();
						if (!string.getStringSet().equals(stringSet))
							continue;
						String original = string.getString();
						String alternate = string.doMachineTranslate(language);
						String sourceFile = string.getSourceFile();
						writeStringToFile(out, original, alternate, sourceFile);	
					}
					out.close();
					os.close();
					
				} catch (IOException e) {
					throw new RepositoryException("DataDictionary.getAltLangString: Could not add string to end of " + tmpPath + ": " + e);
				}
				
				DDSavableAsFile.installFile(tmpPath, path);
			}
		}
	}
	
	/**
	 * Parses one record written by writeStringToFile and merges it into table. A line without two
	 * separating colons is logged and ignored. If the original text is already in table from an
	 * earlier file of any set, only this language's alternate is set on that entry, so the first
	 * file read for a text fixes its set and source file.
	 */
	private static void readStringFromFile(Hashtable<String,DDString> table, String stringSet, String language, String line)
	{
		// Scan the line, collecting the characters into the original[] character array,
		// until we find ':'.
		char[] arr = line.toCharArray();
		int i=0;
		char[] origArr = new char[arr.length];
		int origLen = 0;
		while (i < arr.length) {
			System.out.println("arr = " + arr[i]);
			if (arr[i] == ':')
				break;
			
			// Special handling of escaped characters. We copy the next character as is
			// (so \: becomes :). For \n, we embed a newline.
			if (arr[i] == '\\') {
				// A backslash copies the following character literally, except n, which becomes a
				// newline. Example: a\:b:x:src.jsp yields original "a:b", alternate "x" and source
				// file "src.jsp".
				switch (arr[i+1]) {
				case 'n':
					origArr[origLen++] = '\n';
					break;
				default:
					origArr[origLen++] = arr[i+1];
				}
				i += 2;
				continue;
			}
			origArr[origLen++] = arr[i++];
		}
		String original = new String(origArr, 0, origLen);
		// Reaching the end of the line without a colon means there was no alternate field.
		if (i >= arr.length) {
			logger.error("Error in strings file for " + stringSet + "." + language + " for '" + original + "'");
			return;
		}
		
		//  Scan the next part, until the second ':'.
		char[] altArr = new char[arr.length];
		int altLen = 0;
		// Steps past the first separator.
		i++;
		while (i < arr.length) {
			if (arr[i] == ':')
				break;
			
			// Special handling of escaped characters. We copy the next character as is
			// (so \: becomes :). For \n, we embed a newline.
			if (arr[i] == '\\') {
				switch (arr[i+1]) {
				case 'n':
					altArr[altLen++] = '\n';
					break;
				default:
					altArr[altLen++] = arr[i+1];
				}
				i += 2;
				continue;
			}
			altArr[altLen++] = arr[i++];
		}
		String alternate = new String(altArr, 0, altLen);
		// No second colon means there is no source file field.
		if (i >= arr.length) {
			logger.error("Error in strings file for " + stringSet + "." + language + " for '" + original + "'");
			return;
		}
		
		// The next part of the line is the source filename
		i++;
		// The rest of the line, colons included, is the source file.
		String sourceFile = new String(arr, i, arr.length - i);
		
		// Add this entry to the hashtable of strings.
		DDString entry = table.get(original);
		if (entry == null) {
			entry = new DDString(original, stringSet, sourceFile);
			table.put(original, entry);
		}
		entry.setAlternate(language, alternate);
	}
	

	/**
	 * Provide access to all the entities defined by this layer
	 * @return A list of entities defined by this layer.
	 */
	public Iterable<DDEntity> getEntities()
	{
		// Returns a view of the table current at the time of the call; a later checkLoaded
		// installs a new table that this view does not reflect.
		return entityListHashtable.values();
	}
	
	public Iterable<DDUiModule> getUiModules()
	{
		return uiModuleHashtable.values();
	}
	
	public Iterable<DDMenuOption> getMenuOptions()
	{
		return menuOptionHashtable.values();
	}
	
	public Iterable<DDJspHeader> getJspHeaders()
	{
		return jspHeaderHashtable.values();
	}
	
	public Iterable<DDFieldType> getFieldTypes()
	{
		return fieldTypeHashtable.values();
	}
	
	public Iterable<DDMenu> getMenus()
	{
		return menuHashtable.values();
	}
	
	public Iterable<DDString> getStrings()
	{
		return stringsHashtable.values();
	}
		
	public Iterable<String> getLanguages()
	{
		return languageList;
	}
	
	public Iterable<DDPopup> getPopups()
	{
		return popupHashtable.values();
	}
	
	public Iterable<String> getPermissionModes()
	{
		// Permission and privilege keys are the names taken from permission.<name>.xml and
		// privilege.<name>.xml file names.
		return permissionsHashtable.keySet();
	}
	
	public DDPermission getPermission(String mode)
	{
		return permissionsHashtable.get(mode);
	}
	
	public Iterable<String> getPrivilegeNames()
	{
		return privilegeHashtable.keySet();
	}

	public DDPrivilege getPrivelege(String name)
	{
		return privilegeHashtable.get(name);
	}
	
	
	/*
	 * Load the layer's definitions from its configuration files. It is possible that a second
	 * thread could start the load while another is already loading.
	 */
	protected int checkLoaded() throws RepositoryException
	{
		// Each definition object is built from its file name plus the layer; reading the file's
		// content is left to that object's own code. The method is not synchronized, so two
		// concurrent loads each fill their own tables, and for each field the later assignment
		// wins.
		int errors = 0;
		int numRecs = 0;
		try {
			/*
			 * Read into temporary hashtables, so we don't get people reading partially updated hash tables.
			 */
			Hashtable<String,DDEntity>		newEntityListHashtable = new Hashtable<String,DDEntity>();
			Hashtable<String,DDUiModule>	newUiModuleHashtable = new Hashtable<String,DDUiModule>();
			Hashtable<String,DDMenuOption>	newMenuOptionHashtable = new Hashtable<String,DDMenuOption>();
			Hashtable<String,DDMenu>		newMenuHashtable = new Hashtable<String,DDMenu>();
			Hashtable<String,DDPopup>		newPopupHashtable = new Hashtable<String,DDPopup>();
			Hashtable<String,DDValidator>	newValidatorHashtable = new Hashtable<String,DDValidator>();
			Hashtable<String,DDString>		newStringsHashtable = new Hashtable<String,DDString>();
			TreeSet<String>					newStringSetList = new TreeSet<String>();
			TreeSet<String>					newLanguageList = new TreeSet<String>();
			Hashtable<String,DDPermission>	newPermissionsHashtable = new Hashtable<String,DDPermission>();
			Hashtable<String,DDPrivilege>	newPrivilegeHashtable = new Hashtable<String,DDPrivilege>();
			Hashtable<String,DDJspHeader>	newJspHeaderHashtable = new Hashtable<String,DDJspHeader>();
			Hashtable<String,DDFieldType>	newFieldTypeHashtable = new Hashtable<String,DDFieldType>();
			
			Enumeration<NorbelioConfigFile> enumx;
			NorbelioConfigFile file;
			String filename;
			String path;
			String id;
			String name;
			
			// Load the entities
			numRecs = 0;
			// File entity.<id>.xml gives id; DDEntity splits it into scope type, scope and name,
			// and the entity is then keyed by its own getId.
			enumx = configFiles("entities", "entity.", ".xml");
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				id = filename.substring("entity.".length());
				id = id.substring(0, id.length() - ".xml".length());
				
				String scope = DDEntity.getScopeFromNewId(id);
				String scopeType = DDEntity.getScopeTypeFromNewId(id);
				String name2 = DDEntity.getNameFromNewId(id);
				DDEntity entity = new DDEntity(scopeType, scope, name2, file.getLayer());
				newEntityListHashtable.put(entity.getId(), entity);
				
				// checkPass1Complete runs for each entity as it is loaded, before any other kind
				// of definition is read.
				entity.checkPass1Complete();
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " entities");
			// Entities go live here, ahead of the other tables, which are assigned together only
			// after all reads succeed; on failure the catch block empties all of them, entities
			// included.
			entityListHashtable = newEntityListHashtable;
			
			// Load the UI Modules
			enumx = configFiles("dataModel", "uim.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				// Strips the prefix and ".xml"; e.g. uim.Orders.xml gives Orders. The same slicing
				// is used for each kind below.
				name = filename.substring("uim.".length());
				name = name.substring(0, name.length() - ".xml".length());
				
				DDUiModule uim = new DDUiModule(name, file.getLayer());
				newUiModuleHashtable.put(name, uim);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " UiModules");
			
			// Load the menu options
			enumx = configFiles("dataModel", "menuOption.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				name = filename.substring("menuOption.".length());
				name = name.substring(0, name.length() - ".xml".length());
				
				DDMenuOption mo = DDMenuOption.constructExistingMenuOption(name, file.getLayer());
				newMenuOptionHashtable.put(name, mo);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " menu options");
			
			// Load the menus
			enumx = configFiles("dataModel", "menu.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				String menuName = filename.substring("menu.".length());
				menuName = menuName.substring(0, menuName.length() - ".xml".length());

				DDMenu menu = DDMenu.contructExistingMenu(menuName, file.getLayer());
				newMenuHashtable.put(menuName, menu);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " menus");

			// Load the popups
			enumx = configFiles("dataModel", "popup.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				name = filename.substring("popup.".length());
				name = name.substring(0, name.length() - ".xml".length());

				DDPopup popup = new DDPopup(name, file.getLayer());
				newPopupHashtable.put(name, popup);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " popups");

			// Load the validators
			enumx = configFiles("dataModel", "validator.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				String spec = filename.substring("validator.".length());
				spec = spec.substring(0, spec.length() - ".xml".length());
				
				String uim = "";
				String name2 = spec;
				
				// Splits at the first dot: validator.cust.email.xml gives uim "cust" and name
				// "email", and validator.a.b.c.xml gives "a" and "b.c"; a name without a dot gets
				// a null uim.
				int pos = spec.indexOf(".");
				if (pos >= 0) {
					uim = spec.substring(0, pos);
					name2 = spec.substring(pos+1);
				} else {
					uim = null;
					name2 = spec;
				}

				
				DDValidator validator = new DDValidator(uim, name2, file.getLayer());
				newValidatorHashtable.put(validator.getName(), validator);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " validators");

			// Load the strings
			newStringSetList.add("core");
			enumx = configFiles(TProject.STRINGS_DIRECTORY, TProject.STRINGS_FILENAME_PREFIX, TProject.STRINGS_FILENAME_SUFFIX);
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				path = file.getPath();
				String name2 = filename.substring(STRINGS_FILENAME_PREFIX.length());
				name2 = name2.substring(0, name2.length() - STRINGS_FILENAME_SUFFIX.length());
				// Here, name2 should be of the form <stringSetName>.<language>, e.g. "core.en_au"
				
				int pos = name2.indexOf(".");
				// A name without a dot, such as strings.core.res, is logged and skipped but still
				// counted below.
				if (pos < 0) {
					logger.error("Invalid strings filename: " + path);
				} else {
					String stringSet = name2.substring(0, pos);
					String language = name2.substring(pos+1);
					// Files appended by addNewStringToXmlFiles are named
					// strings.new.<language>.new.res, so name2 is new.<language>.new; stripping
					// ".new" maps them to the same language as the .res files.
					if (language.endsWith(".new"))
						language = language.substring(0, language.length() - ".new".length());
					newStringSetList.add(stringSet);
					newLanguageList.add(language);
					
					/*
					 * Load the strings from the file, line by line.
					 */
					FileInputStream is = null;
					InputStreamReader in = null;
					BufferedReader reader = null;
					try {
						is = new FileInputStream(path);
						if (is == null)
							throw new EvnoriaException("Could not load '" + path + "'");
						in = new InputStreamReader(is, "UTF-8");
						reader = new BufferedReader(in);

						String line;
						while ((line = reader.readLine()) != null)  // readLine() removes newline
							readStringFromFile(newStringsHashtable, stringSet, language, line);

					} catch (IOException e) {
						throw new RepositoryException("Error: Cannot read strings file '" + path + "': " + e);
					
					} finally {
						// Closed in reverse order of opening; close failures are ignored.
						try {
							if (reader != null)
								reader.close();
							if (in != null)
								in.close();
							if (is != null)
								is.close();
						} catch (IOException e) {
						}
					}
				}

				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " string files");
			
			// Load the permissions
			enumx = configFiles("dataModel", "permission.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();

				name = filename.substring("permission.".length());
				name = name.substring(0, name.length() - ".xml".length());
				logger.debug("Have permission " + name);
				
				// Permissions are created from the name only, without the layer reference the
				// other kinds receive.
				DDPermission rec = new DDPermission(name);
				newPermissionsHashtable.put(name, rec);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " permission types");

			// Load the privileges
			enumx = configFiles("dataModel", "privilege.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				name = filename.substring("privilege.".length());
				name = name.substring(0, name.length() - ".xml".length());
				
				logger.debug("Have privilege " + name);
				
				DDPrivilege rec = new DDPrivilege(name, file.getLayer());
				newPrivilegeHashtable.put(name, rec);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " privilege types");

			// Load the JSP Headers
			enumx = configFiles("dataModel", "jspHeader.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				name = filename.substring("jspHeader.".length());
				name = name.substring(0, name.length() - ".xml".length());
				
				DDJspHeader jspHeader = DDJspHeader.constructExistingJspHeader(name, file.getLayer());
				newJspHeaderHashtable.put(name, jspHeader);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " jsp Headers");

			// Load the Field Types
			enumx = configFiles("dataModel", "fieldType.", ".xml");
			numRecs = 0;
			while (enumx.hasMoreElements()) {
				file = enumx.nextElement();
				filename = file.getName();
				name = filename.substring("fieldType.".length());
				name = name.substring(0, name.length() - ".xml".length());
				
				DDFieldType fieldType = DDFieldType.constructExistingFieldType(name, file.getLayer());
				newFieldTypeHashtable.put(name, fieldType);
				numRecs++;
			}
			if (numRecs > 0)
				logger.info("Layer " + property_name + ": loaded " + numRecs + " field types");

		
			/*
			 * Copy into place.
			 */
			uiModuleHashtable = newUiModuleHashtable;
			menuOptionHashtable = newMenuOptionHashtable;
			menuHashtable = newMenuHashtable;
			popupHashtable = newPopupHashtable;
			validatorHashtable = newValidatorHashtable;
			stringsHashtable = newStringsHashtable;
			languageList = newLanguageList;
			stringSetList = newStringSetList;
			permissionsHashtable = newPermissionsHashtable;
			privilegeHashtable = newPrivilegeHashtable;
			jspHeaderHashtable = newJspHeaderHashtable;
			fieldTypeHashtable = newFieldTypeHashtable;

			return errors;
			
		} catch (EvnoriaException e) {
			logger.error("Layer " + property_name + ": Could not load data model from repository: " + e, e);
			e.printStackTrace();

			// On failure every table is replaced with an empty one, so the layer shows no
			// definitions rather than a mix of old and new.
			entityListHashtable = new Hashtable<String,DDEntity>();
			uiModuleHashtable = new Hashtable<String,DDUiModule>();
			menuOptionHashtable = new Hashtable<String,DDMenuOption>();
			menuHashtable = new Hashtable<String,DDMenu>();
			popupHashtable = new Hashtable<String,DDPopup>();
			validatorHashtable = new Hashtable<String,DDValidator>();
			stringsHashtable = new Hashtable<String,DDString>();
			languageList = new TreeSet<String>();
			stringSetList = new TreeSet<String>();
			permissionsHashtable = new Hashtable<String,DDPermission>();
			privilegeHashtable = new Hashtable<String,DDPrivilege>();
			jspHeaderHashtable = new Hashtable<String,DDJspHeader>();
			fieldTypeHashtable = new Hashtable<String,DDFieldType>();

			// The new exception copies the cause's stack trace and its message includes the
			// cause's text, but the cause object itself is not attached.
			RepositoryException newException = new RepositoryException("checkLoaded(): repository errors - check log file for details: " + e);
			newException.setStackTrace(e.getStackTrace());
			throw newException;
		}
	}
   
}
