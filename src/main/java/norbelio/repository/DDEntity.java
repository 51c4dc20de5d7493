package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.ServletUiModule;

public class DDEntity extends DDSavableAsFile implements Comparable<DDEntity>, Serializable
{
	private static final long serialVersionUID = -6470224964609302256L;
	private static Logger logger = LoggerFactory.getLogger(DDEntity.class);

	protected final static String CONFIG_FILEGROUP = "com.norbelio.model";
	protected final static String ENTITY_CONFIG_DIRECTORY = "entities";
	public static final String ENTITY_FILENAME_PREFIX = "entity.";
	public static final String ENTITY_BACKUP_PREFIX = "backup.entity";
	
	private static final int NOT_INITIALISED = 100;
	private static final int PASS_ONE_IN_PROGRESS = 101;
	private static final int PASS_ONE_COMPLETED = 102;
	private static final int PASS_TWO_IN_PROGRESS = 103;
	private static final int PASS_TWO_COMPLETED = 104;

	private int initStatus = NOT_INITIALISED;
	
	public static final String ARCHETYPE_MOMENT_INTERVAL = "M";	// Moment or Interval (an event)
	public static final String ARCHETYPE_ROLE = "R";			// Role of a party/place/thing (for a time period)
	public static final String ARCHETYPE_DESCRIPTION = "D";		// Description of a moment/interval or role
	public static final String ARCHETYPE_PARTY_PLACE_THING = "P";		// A party, place or thing
	
	// Database definition (name, long name, description) and caching
	private final static String VARIABLE_ENTITY_HEADING_STRING = "entity.heading";
	private String scopeType;
	private String scope;
	private String name;
	private TProject layer;
	static public int numProperties = 0;
	static public int PROPERTY_TABLE_NAME		= numProperties++;
	static public int PROPERTY_HEADING			= numProperties++;
	@Deprecated
	static public int PROPERTY_HEADING_ALT_LANG	= numProperties++;
	static public int PROPERTY_CACHE			= numProperties++;
	static public int PROPERTY_DESCRIPTION		= numProperties++;
	static public int PROPERTY_KEY_SEQUENCE		= numProperties++;
	static public int PROPERTY_AUDIT_ENABLED	= numProperties++;
	static public int PROPERTY_ARCHETYPE		= numProperties++;
	static public int PROPERTY_LONG_NAME		= numProperties++;
	private String allProperties[] = new String[numProperties];
	
	protected AttributeList attribList = new AttributeList();
	private JoinList joinList = new JoinList();
	
	
	
	// Cached description data, keyed by the session variables.
	private Hashtable<Object,XData> allRecordsBySessionVariables = new Hashtable<Object,XData>();
	// Descriptions only, keyed by record key.
	private Hashtable<Vector<String>,Hashtable<String,DescriptionPair>> descriptionsBySessionVariables = new Hashtable<Vector<String>,Hashtable<String,DescriptionPair>>();
	// Descriptions, sorted.
	private Hashtable<Object,Vector<DescriptionPair>> sortedDescriptionsBySessionVariables = new Hashtable<Object,Vector<DescriptionPair>>();

	// Version tracking
	private long versionNumber = -1;
	
	
	
	
	
	private boolean dirty = false;				// True if the entity has been modified.

	private DDEntity inheritFrom = null;		// If not null, the entity from which this one inherits it's attributes.
	
	
	@Deprecated
	protected DDEntity(String scopeType, String scope, String name, TProject layer)
	{
		this.scopeType = scopeType;
		this.scope = scope;
		this.name = name;
		this.versionNumber = -1;
		this.layer = layer;
		this.versionNumber = NorbeLio.nextVersionNumber();	// So changes will be recognised
	}
	
	protected DDEntity(EntityType scopeType, String scope, String name, TProject layer)
	{
		this.scopeType = scopeType.getCode();
		this.scope = scope;
		this.name = name;
		this.versionNumber = -1;
		this.layer = layer;
		this.versionNumber = NorbeLio.nextVersionNumber();	// So changes will be recognised
	}
	

	public void reset()
	{
		attribList.reset();
		joinList.reset();
		this.initStatus = NOT_INITIALISED;
	}

	
	/**
	 *  Should the data be cached and retained between calls?
	 *  @throws RepositoryException 
	 */
	public boolean getCache() throws RepositoryException {
		checkPass1Complete();
		String val = getInheritedProperty(PROPERTY_CACHE);
		// Any value starting with Y or y counts as true; blank or missing means no caching.
		if (val != null && val.toUpperCase().startsWith("Y")) return true;
		return false;
	}
	
	
	
	/**
	 * Example: uimClass "a.b.MyModule" and panel "main" give "MyModule_main". With no dot,
	 * lastIndexOf is -1 and the whole class name is used.
	 */
	public static String layoutEntityName(String uimClass, String panelName)
			throws RepositoryException {
					
		// Use the last component of the uimClass, plus the panel name.
		int pos = uimClass.lastIndexOf(".");
		String name = uimClass.substring(pos+1) + "_" + panelName;
		return name;
	}
	

	
	
	protected void checkPass1Complete() throws RepositoryException
	{
		// Unlocked fast path; the status is checked again inside the lock because two threads can
		// both get past this test.
		if (initStatus >= PASS_ONE_COMPLETED)
			return;

		// We need to parse this entity
		synchronized (this) {
			
			// Check again now we have the lock
			if (initStatus >= PASS_ONE_COMPLETED)
				return;

			// Pass one runs under the lock with the status set to PASS_ONE_IN_PROGRESS, so a
			// re-entrant call from this thread is told apart from a finished load by
			// checkPass2Complete.
			try {
				reset();
				initStatus = PASS_ONE_IN_PROGRESS;
				
				joinList.numJoins();
				
				// Load the definition from the file system.
				checkPass1Complete_loadFromXmlFile();
				// Now we have the attributes and joins in memory.
				
				initStatus = PASS_ONE_COMPLETED;
				
			} catch (EvnoriaException e) {
				// On failure the lists are cleared and the status goes back to NOT_INITIALISED, so
				// the next call retries the whole load instead of seeing a half-built entity.
				reset();
				initStatus = NOT_INITIALISED;
				// The cause is rethrown as a RepositoryException that keeps the original stack
				// trace, so callers only need to handle one exception type.
				RepositoryException ex = new RepositoryException(e.toString());
				ex.setStackTrace(e.getStackTrace());
				throw ex;
			}			
		}
	}


	private void checkPass1Complete_loadFromXmlFile() throws EvnoriaException
	{    	
		loadPropertiesFromFile();	// calls DDSavableAsFile.loadPropertiesFromFile(), which will call DDEntity.loadProperties
	}

	
	
	
	
	
	
	/**
	 * Pass two needs pass one's attributes and joins in memory. It builds proxy attributes for
	 * joins or, with no joins, inherits attributes from the entity returned by findEntity for the
	 * same scope type, scope, name and layer name.
	 */
	private void checkPass2Complete() throws RepositoryException
	{
		// A caller that arrives before any load starts pass one first.
		if (initStatus == NOT_INITIALISED) {
			checkPass1Complete();
		} else if (initStatus == PASS_ONE_IN_PROGRESS) {
			String msg = "Internal error: Entity " + getId() + ": trying to load pass 2 while pass 1 is still in progress";
			logger.error(msg);
			throw new RepositoryException(msg);
		}
		
		boolean needToLoad = false;
		// Even after pass two, a join whose proxy attributes are still pending forces the pass to
		// run again.
		if (initStatus >= PASS_TWO_COMPLETED) {
			// Only reload if a join still needs its proxy attributes created.
			for (DDEntityJoin join : joinList.joins()) {
				if (join.needToCreateProxyAttributes()) {
					needToLoad = true;
					break;
				}
			}
		} else {
			needToLoad = true;
		}
		
		if (needToLoad) {
			synchronized (this) {
				
				// Reaching here while pass two is in progress on the same entity means a load
				// cycle, for example an entity that inherits from itself through findEntity.
				if (initStatus == PASS_TWO_IN_PROGRESS) {
					String msg = "Internal error: Entity " + getId() + ": recursion in load pass 2";
					logger.error(msg);
					throw new RepositoryException(msg);
				}
				initStatus = PASS_TWO_IN_PROGRESS;

				// Remove any attributes that define nothing
				attribList.removeAttributesThatDefineNothing();
				
				// Check the sub-entities which join to this one
				boolean haveJoin = false;
				for (DDEntityJoin join : joinList.joins()) {
	
					haveJoin = true;
					
					// Create the proxy attributes for the join.
					join.createProxyAttributes();
				}
					
				// Inheritance only applies to entities without joins; getInheritedProperty and
				// getTableName follow the same rule.
				if (!haveJoin) {
					inheritFrom = NorbeLio.findEntity(scopeType, scope, name, layer.getName());
					if (inheritFrom != null) {
						// Now we want to go through each of the attributes for the superclass, and if we
						// don't have one with the same name, add one that inherits from the same attribute.
						for (DDAttribute lowerAttrib : inheritFrom.attributes()) {
							DDAttribute attrib = attribList.findAttribute(lowerAttrib.getName());
							// A missing attribute gets an empty pseudo-attribute so it can
							// inherit; if creating that fails, attrib stays null and the next line
							// throws.
							if (attrib == null) {
								// Create a pseudo-attribute that allows us to inherit the attribute
								try {
									XData data = new XData("<attribute/>");
									XNodes n = data.getNodes("/attribute");
									n.next();
									attrib = new DDAttribute(this, n);
								} catch (XDataException e) {
								}
							}
							attrib.setInheritFrom(lowerAttrib);
						}
					}
				}
				
				
				// Mark pass 2 as done
				initStatus = PASS_TWO_COMPLETED;
				// Bumping the version after pass two lets holders of an older version number see
				// that the attribute set changed.
				versionNumber = NorbeLio.nextVersionNumber();	// So changes will be recognised
			}
		}
	}




	// Comparison is only done against this
	// class, not Named or IdName classes.
	// (ie we can't compare an entity to an attribute)
	@Override
	public int compareTo(DDEntity otherEntity)
	{
		// Ordering goes by scope type, then scope, then name, the same three fields equals uses,
		// so compareTo and equals agree.
		int result = scopeType.compareTo(otherEntity.scopeType);
		if (result == 0) result = scope.compareTo(otherEntity.scope);
		if (result == 0) result = name.compareTo(otherEntity.name);
		return result;
	}
	
	
	public DDAttribute findAttribute(String attributeName) throws RepositoryException
	{
		checkPass2Complete();
		
		// Check parameters
		if (attributeName == null) return null;
		
		// Attempt to look up the attribute name
		return attribList.findAttribute(attributeName);
	}
	
	
	
	
	/*
	 *  =============================================================
	 *                          CACHING
	 *  =============================================================
	 */
	

	public void flushCache() throws XpcException
	{
		// Setting the version to -1 makes any saved version number stale. initStatus is reset
		// here, so the next access reloads pass one.
		this.versionNumber = -1;	// Force refresh
		attribList.reset();
		joinList.reset();
		this.initStatus = NOT_INITIALISED;
	}
	
	
	public void flushDescriptions() throws XpcException
	{
		// New tables are swapped in rather than cleared, so a caller still iterating an old table
		// is not affected.
		this.allRecordsBySessionVariables = new Hashtable<Object,XData>();
		this.descriptionsBySessionVariables = new Hashtable<Vector<String>,Hashtable<String,DescriptionPair>>();	
		this.sortedDescriptionsBySessionVariables = new Hashtable<Object,Vector<DescriptionPair>>();	
		logger.info("Flushing cached records for entity "+ this.getId());
	}
	
	
	
	
	/*
	 *  =============================================================
	 *                          ATTRIBUTES
	 *  =============================================================
	 */

	
	
	/**
	 * Return an enumeration of the attributes.
	 * @throws RepositoryException 
	 */
	public Enumeration<DDAttribute> getAttributes() throws RepositoryException
	{
		checkPass2Complete();
		return attribList.getAttributes();
	}
	
	public Iterable<DDAttribute> attributes() throws RepositoryException {
		checkPass2Complete();
		return attribList.attributes();
	}
	
	public Enumeration<DDAttribute> getAttributesSortedByName() throws RepositoryException
	{
		checkPass2Complete();
		return attribList.getAttributesSortedByName();
	}
	
	
	
	
	/**
	 * Retrieves the description for a record determined from the primary key.
	 * @throws EvnoriaException 
	 */
	public String getDescription(HttpServletRequest req, HttpServletResponse res, String value) throws EvnoriaException
	{
		// Look in the cache, if using caching
		if (getCache()) {
			// The cached table is keyed by the record's unique key value; a missing entry or a
			// null description falls through to a direct search.
			Hashtable<String,DescriptionPair> table = getDescriptionTable(req, res);
			DescriptionPair descriptionPair = table.get(value);
			if (descriptionPair != null) {
				String desc = descriptionPair.getDescription();
				if (desc != null) {
					return desc;
				}
			}
		}

		// Not in the cache, so issue a search
		String keyName = findUniqueKey().getName();
		String entityName = "phinza." + getScopeType() + "." + getName();
		
		// The key value is escaped with xmlFmt; entity and key names are put in as they are, so
		// they must be valid XML element names.
		String xml =
		    "<xpc>\n" +
		    "  <" + entityName + " maxRecords='1' method=\"description\">\n" +
		    "    <" + keyName + ">" + XData.xmlFmt(value) + "</" + keyName + ">\n" +
		    "  </" + entityName + ">\n" +
		    "</xpc>";
		String options = "select;notfound";
		XData data = ServletUiModule.staticXpc(req, res, new XData(xml), options);
		
				
		// Build the description
		String desc = "";
		XNodes nodes = data.getNodes("/*/" + this.getName());
		if (nodes.next()) {
			Enumeration<DDAttribute> enumx = getDescriptionAttributes();
			String sep = "";
			while (enumx.hasMoreElements()) {
				DDAttribute attrib = enumx.nextElement();
				String name = attrib.getName();
				String text = nodes.getText("./" + name);
				// Description attributes are joined with single spaces in attribute order, for
				// example "Smith" and "John" give "Smith John".
				desc = desc + sep + text;
				sep = " ";
			}
			return desc;
		}
		
		return desc;
	}
	
	
	
	
	/**
	 * Reads attribList directly without checkPass2Complete, so callers must make sure the entity
	 * is loaded, as getDescription does through getCache and findUniqueKey.
	 */
	public Enumeration<DDAttribute> getDescriptionAttributes() throws RepositoryException
	{
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_IsDescription()) {
				list.add(attrib);
			}
		}
		return list.elements();
	}
	
	
	
	
	

	/**
	 * This method returns an XPc record containing all the records.
	 * The record is cached if caching is enabled for this entity.
	 * @throws EvnoriaException 
	 */
	public XData getDescriptionData(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {

		// Check if we have the descriptions cached
		Object sessionVariableKey = getSessionVariableKey(req, res);
		
		// Yes, we are allowed to cache
		if (getCache()) {
			
			// If we already cached the data
			XData cachedData = allRecordsBySessionVariables.get(sessionVariableKey);
			if (cachedData != null) {
				return cachedData;							
			}
		}

		// Pull the data from the master data server
		String entityName = "phinza." + getScopeType() + "." + getName();
		String xml =
		    "<xpc>\n" +
		    "  <" + entityName + " method=\"description\">\n";
		Enumeration<DDAttribute> attribs = getAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attrib = attribs.nextElement();
			// Only attributes whose value mode is "E" add filter elements; their values come from
			// the session's environment variables, matching getSessionVariableKey.
			if (attrib.g_SetValueMode().equals("E")) {
				String name = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", name);
				xml += "    <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}
		xml += "  </" + entityName + ">\n" +
			    "</xpc>";
				
		XData data = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
		
		// Cache the data, then return the answer
		if (getCache()){
			allRecordsBySessionVariables.put(sessionVariableKey, data);
		}
		return data;
	}
	
	
	/**
	 * This method returns the combined length of the description attributes.
	 * @throws EvnoriaException
	 */
	public long getDescriptionLength() throws EvnoriaException
	{
		long len = 0;
		
		Enumeration<DDAttribute> enumx = getDescriptionAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			long tmp = attrib.g_FieldLength();
			// A field length of zero or less falls back to the column length, for example field 0
			// and column 30 count as 30.
			if (tmp <= 0) {
				tmp = attrib.g_ColumnLength();
			}
			len += tmp;
		}
		return len;
	}
	
	
	
	/**
	 * This method returns a table of the entity's descriptions, keyed by the unique key.
	 * @throws EvnoriaException
	 */
	public Hashtable<String,DescriptionPair> getDescriptionTable(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		// Check if we have the decriptions cached
		Vector<String> sessionVariableKey = getSessionVariableKey(req, res);
		if (getCache()){
			Hashtable<String,DescriptionPair> descriptions = descriptionsBySessionVariables.get(sessionVariableKey); 
			if (descriptions != null) {
				return descriptions;
			}
			logger.info("Loading description cache for entity "+ this.getId());
		}

		// Pull the full descriptions from the data base
		Enumeration<DDAttribute> enumx = getDescriptionAttributes();
		Vector<String> vec = new Vector<String>();	
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String name = attrib.getName();
			vec.addElement(name);
		}
		String[] names = new String[vec.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = vec.elementAt(i);
		}

		AltLang lang = new AltLang(req, res, "phinza");

		// Get the data
		XData data = getDescriptionData(req, res);
		XNodes nodes = data.getNodes("/*/" + this.getName());
		String keyName = findUniqueKey().getName();

		Hashtable<String,DescriptionPair> descriptionTable  = new Hashtable<String,DescriptionPair>();
		
		int cnt = 0;
		while (nodes.next()) {
			
			String key = nodes.getText("./" + keyName);									
			String desc = "";
			String sep = "";
			for (int i = 0; i < names.length; i++) {
				String text = "";
				// In base-language mode the base text is preferred and the AltLang column is the
				// fallback; in alternate mode the order is reversed.
				if (!lang.useAlternateLanguage()) {
					text = nodes.getText("./" + names[i]);
					if (text.equals("")) {
						text = nodes.getText("./" + names[i] + "AltLang");
					}
				} else {
					text = nodes.getText("./" + names[i] + "AltLang");
					if (text.equals("")) {
						text = nodes.getText("./" + names[i]);
					}
				}
				desc = desc + sep + text;
				sep = " ";
			}
			// A record counts as pseudo-deleted when ttPseudoDelete starts with Y or y; such
			// records are still stored and only filtered out in getSortedDescriptions.
			boolean deletedFlag = nodes.getText("./ttPseudoDelete").toUpperCase().startsWith("Y");
			// Records with the same key overwrite each other, so the last one read wins.
			descriptionTable.put(key, new DescriptionPair(key,desc,deletedFlag));
			cnt++;
		}
		
		// If we're caching, add these records to the in-memory list
		if (getCache()) {
			descriptionsBySessionVariables.put(sessionVariableKey, descriptionTable);
		} else {
			logger.info("NOTE: Descriptions for entity '"+this.getId()+"' not cached");
		}
		return descriptionTable;
	}


	
	
	/*
	 * =============================================================
	 *                   GETTERS AND SETTERS
	 * =============================================================
	 */
	

	/**
	 * Get entity heading (business English)
	 * @throws RepositoryException 
	 */
	public String getHeading() throws RepositoryException
	{
		String heading = getInheritedProperty(PROPERTY_HEADING);
		if (heading == null || heading.equals("")) {
			heading = getLongName();
		}
		return heading;
	}
	
	
	/**
	 * Get entity archtype - M/P/R/D.
	 * @throws RepositoryException 
	 */
	public String getArchtype() throws RepositoryException
	{
		return getInheritedProperty(PROPERTY_ARCHETYPE);
	}

	
	/**
	 * Get any property of the entity (business English)
	 * @throws RepositoryException 
	 */
	public String getProperty(int property) throws RepositoryException
	{
		checkPass1Complete();
		// Indexes out of range throw ArrayIndexOutOfBoundsException here; only setProperty checks
		// the range. Null is returned as "".
		String val = allProperties[property];
		if (val == null) val = "";
		return val;
	}
	

	/**
	 * Set any property of the entity (business English)
	 * @throws RepositoryException 
	 */
	public void setProperty(int property, String value) throws RepositoryException
	{
		if (property < 0 || property >= numProperties) {
			throw new RepositoryException("Internal Error: setProperty: unknown property ("+property+")");
		}
		// Null values are ignored and unchanged values do not mark the entity dirty, so
		// saveToFileIfChanged skips writing when nothing changed.
		if (value == null) return;
		String oldValue = allProperties[property];
		if (oldValue != null && oldValue.equals(value)) return;		// No change
		allProperties[property] = value;
		beenModified();
	}
	

	private String getInheritedProperty(int property) throws RepositoryException
	{
		checkPass1Complete();
		
		String val = allProperties[property];
		if (val == null) val = "";
		if (!val.equals("")) return val;
		
		// If the property is blank, and we have no joins,
		// then grab the inherited property.
		int n = getNumJoins();
		// A blank property is read from the entity returned by findEntity only when there are no
		// joins and pass two has set inheritFrom; before that the blank value is returned.
		if (n <= 0 && inheritFrom != null) {
			val = inheritFrom.getProperty(property);
			return val;
		}
		
		return val;
	}
	
	

	
	/**
	 * Get the key sequence (used for compound keys)
	 * @throws RepositoryException 
	 */
	public String getKeySequence() throws RepositoryException
	{
		return getInheritedProperty(PROPERTY_KEY_SEQUENCE);
	}
	

	/**
	 * Get entity heading (alternate language)
	 * @throws EvnoriaException 
	 */
	public String getHeadingAltLang(AltLang lang) throws EvnoriaException
	{
		return getHeading(lang);
	}

	
	/**
	 * Get entity heading (from the perspective of the alternate language setting)
	 * @throws EvnoriaException 
	 */
	public String getHeading(AltLang lang) throws EvnoriaException
	{
		return lang.getString(getHeading(), null, VARIABLE_ENTITY_HEADING_STRING);
	}

	
	/**
	 * Get entity id
	 */
	public String getId()
	{
		// Example: scope type "D", scope "app", name "Customer" give "D:app:Customer"; getNewId
		// gives "app.D.Customer".
		return scopeType + ":" + scope + ":" + name;
	}

	public String getNewId()
	{
		return scope + "." + scopeType + "." + name;
	}
	
	
	@Deprecated
	public static String getId(String scopeType, String scope, String name)
	{
		return scopeType + ":" + scope + ":" + name;
	}
	
	@Deprecated
	public static String getId(EntityType type, String scope, String name)
	{
		return type.getCode() + ":" + scope + ":" + name;		
	}

	
	public static String getId(String scope, EntityType type, String name)
	{
		return type.getCode() + ":" + scope + ":" + name;		
	}

	
	@Deprecated
	public static String getNewId(String scopeType, String scope, String name)
	{
		return scope + "." + scopeType + "." + name;
	}
	
	
	public static String getNewId(EntityType scopeType, String scope, String name)
	{
		return scope + "." + scopeType.getCode()+ "." + name;
	}
	
	
	/**
	 * Get entity long name (business English).
	 * Note: Defaults to the entity name.
	 * @throws RepositoryException 
	 */
	public String getLongName() throws RepositoryException
	{
		String longName = getInheritedProperty(PROPERTY_LONG_NAME);
		if (longName == null || longName.equals("")) longName = getName();

		return longName;
	}
	
	
	/**
	 * Get entity description (business English).
	 * Note: Defaults to the entity heading.
	 * @throws RepositoryException 
	 */
	public String getDescription() throws RepositoryException
	{
		String desc = getInheritedProperty(PROPERTY_DESCRIPTION);
		if (desc == null || desc.equals("")) desc = getHeading();

		return desc;
	}
	

	/**
	 * Get entity name.
	 */
	public String getName()
	{
		return name;
	}
	
	
	/**
	 * Get primary key
	 * @throws RepositoryException 
	 */
	public Enumeration<DDAttribute> getPrimaryKeyAttributes() throws RepositoryException
	{
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_PrimaryKey()) {
				list.add(attrib);
			}
		}
		return list.elements();
	}
	
	
	/**
	 * Get scope (domain of use) for the entity
	 */
	public String getScope()
	{
		return scope;
	}
	
	
	
	
	/**
	 * Get scope type (domain of use) for the entity
	 */
	public String getScopeType()
	{
		return scopeType;
	}

	
	/**
	 * Get the searchable attributes.
	 * @throws RepositoryException 
	 */
	public Enumeration<DDAttribute> getSearchableAttributes() throws RepositoryException
	{
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_IsSearchable()) {
				list.add(attrib);
			}
		}
		return list.elements();
	}
	
	
	/**
	 * Get the search list attributes.
	 * @throws RepositoryException 
	 */
	public Enumeration<DDAttribute> getSearchListAttributes() throws RepositoryException
	{
		checkPass2Complete();
		Vector<DDAttribute> list = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_InSearchList()) {
				list.add(attrib);
			}
		}
		return list.elements();
	}


	/**
	 * Returns a vector containing all the descriptions, sorted by description.
	 * @throws EvnoriaException
	 */
	public Vector<DescriptionPair> getSortedDescriptions(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		return getSortedDescriptions(req, res, false, null);
	}
	
	
	public Vector<DescriptionPair> getSortedDescriptions(HttpServletRequest req, HttpServletResponse res, boolean hideDeletedRecords, String currentValue) throws EvnoriaException
	{
		// We'll look for an existing entry in the descriptions table.
		Object sessionVariableKey = getSessionVariableKey(req, res);
		// Unlocked read first, then checked again under the lock so only one thread builds the
		// sorted list for a given key.
		Vector<DescriptionPair> listCache = sortedDescriptionsBySessionVariables.get(sessionVariableKey);
		if (listCache == null) {
			synchronized (this) {
				// Check again with the synchronised lock
				listCache = sortedDescriptionsBySessionVariables.get(sessionVariableKey);
				if (listCache == null) {
					listCache = new Vector<DescriptionPair>();
					
					Hashtable<String,DescriptionPair> desc = getDescriptionTable(req,res);
					Enumeration<DescriptionPair> enumx = desc.elements();
					while (enumx.hasMoreElements() ) {
						DescriptionPair pair = enumx.nextElement();
						listCache.add(pair);
					}
				}
				// Sorting and storing also run when another thread has already filled the entry;
				// the stored list is shared and returned to every caller.
				Collections.sort(listCache);
				// Cache the results.
				sortedDescriptionsBySessionVariables.put(sessionVariableKey, listCache);
			}
		}
		if (!hideDeletedRecords) {
			// Without filtering, the shared cached Vector itself is returned, so callers must not
			// change it.
			return listCache;
		}
		
		// Pseudo-deleted records are removed, unless the record
		// has the current value.
		Vector<DescriptionPair> list = new Vector<DescriptionPair>();
		Enumeration<DescriptionPair> enumx = listCache.elements();
		while (enumx.hasMoreElements()) {
			DescriptionPair pair = enumx.nextElement();
			String value = pair.getValue();
			
			if (pair.isDeleted()) {
				// Only return if the record had this exact value originally
				if (currentValue == null || !value.equals(currentValue)) {
					continue;
				}
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				String desc = pair.getDescription() + AltLang.getString(security, "(not available)", null, this.getClass().getName());
				// A new pair is built so the cached pair's description is left unchanged.
				pair = new DescriptionPair(value, desc, true);
			}
			list.add(pair);
		}
		return list;
	}
	
	


	/**
	 * Get associated table name of database entities, if any
	 * @throws RepositoryException 
	 */
	public String getTableName() throws RepositoryException
	{
		checkPass1Complete();
		// Only scope type "D" has a table name; every other type returns "".
		if (!scopeType.equals("D")) return "";
		
		String val = allProperties[PROPERTY_TABLE_NAME];
		if (val == null || val.equals("")) {
			
			// If the table name is blank, and we have no joins,
			// then grab the inherited table name.
			int n = getNumJoins();
			if (n <= 0 && inheritFrom != null) {
				val = inheritFrom.getTableName();
				return val;
			}
			
			val = "";
		}
		return val;
	}

	
	
	/**
	 * Get the unique key, if any
	 * @throws RepositoryException 
	 */
	public DDAttribute findUniqueKey() throws RepositoryException
	{
		checkPass2Complete();

		// Look for an attribute that is marked as unique
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (attrib.g_UniqueKey()) {
				return attrib;
			}
		}
		
		return null;
	}
	
	
	
    /*
     * =====================================================================
     *                    SAVING TO A FILE 
     * =====================================================================
     */
	
	
    private void loadPropertiesFromXml(XNodes node) throws RepositoryException
    {
    	// Look for properties of the entity.
		allProperties[PROPERTY_TABLE_NAME] = node.getText("tableName");
		allProperties[PROPERTY_LONG_NAME] = node.getText("longName");
		allProperties[PROPERTY_DESCRIPTION] = node.getText("description");
		allProperties[PROPERTY_HEADING] = node.getText("heading");
		allProperties[PROPERTY_CACHE] = node.getText("cache");
		allProperties[PROPERTY_KEY_SEQUENCE] = node.getText("keySequence");
		allProperties[PROPERTY_AUDIT_ENABLED] = node.getText("auditEnabled");
		allProperties[PROPERTY_ARCHETYPE] = node.getText("archetype");
    }
	
	
	public void saveToFileIfChanged() throws EvnoriaException, IOException
	{
		// With nothing to write, the file is removed instead of saving an empty definition.
		if (dirty) {
			if (isSomethingToSave()) {
				saveToFile();		// SavableAsFile.saveToFile will call DDEntity.writeProperties
			} else {
				removeFile();
			}
		}
	}
	


	
	// Write this entity to file
	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException
	{
		boolean isOutput = false;
		
		
		// Write the file header
		isOutput |= writeXmlHeader(pw);
		
		// Write the entity element
		isOutput |= writeXml(pw, 0, "<entity>");
		isOutput |= writeXmlElement(pw, 1, "tableName", allProperties[PROPERTY_TABLE_NAME]);
		isOutput |= writeXmlElement(pw, 1, "longName", allProperties[PROPERTY_LONG_NAME]);
		isOutput |= writeXmlElement(pw, 1, "heading", allProperties[PROPERTY_HEADING]);
		isOutput |= writeXmlElement(pw, 1, "cache", allProperties[PROPERTY_CACHE]);
		isOutput |= writeXmlElement(pw, 1, "description", allProperties[PROPERTY_DESCRIPTION]);
		isOutput |= writeXmlElement(pw, 1, "keySequence", allProperties[PROPERTY_KEY_SEQUENCE]);
		isOutput |= writeXmlElement(pw, 1, "auditEnabled", allProperties[PROPERTY_AUDIT_ENABLED]);
		isOutput |= writeXmlElement(pw, 1, "archetype", allProperties[PROPERTY_ARCHETYPE]);
		
		
		
		// Now write the joins
		for (DDEntityJoin join : joinList.joins()) {
			// With a real writer, an element is written only if a dry run with a null writer
			// reports it has output; with a null writer the call itself is the dry run.
			if (pw == null || join.writeXml(null)) {
				isOutput |= join.writeXml(pw);
			}
		}
		
		
		// Now write the attributes
		Enumeration<DDAttribute> atts = attribList.getAttributesSortedByName();
		while (atts.hasMoreElements()) {
			DDAttribute attrib = atts.nextElement();
			if (pw == null || attrib.writeXml(null)) {
				isOutput |= attrib.writeXml(pw);
			}
		}
		
		
		// Write the end tag
		isOutput |= writeXml(pw, 0, "</entity>");

		// The result tells whether there is anything worth saving.
		return isOutput;
	}

	
	


	@Override
	public String toString()
    {
        return layer.getName() + ".entity[" + getId() + "]";
    }

	public String validate() throws RepositoryException
	{
		String heading = "<BR><B>Error in entity " + name + ":</B><BR>";
		String result = "";

		// Check for errors
		// Rule 1 - Exactly one attribute in the unique index?
		// Rule 2 - At least one attribute in the primary key?
		// Rule 3 - If the unique key forms part of the primary key, other attributes
		//          in the primary key must be bound to environment variables.
		int numUnique = 0;
		int numPkey = 0;
		int numPkeyMarkedUnique = 0;
		int numPkeyNotUniqueBound = 0;
		Enumeration<DDAttribute> enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			
			// Rule 1
			if (attrib.g_UniqueKey()) {
				numUnique++;
			}
			
			// Rules 2 and 3
			if (attrib.g_PrimaryKey()) {
				numPkey++;
				if (attrib.g_UniqueKey()) {
					numPkeyMarkedUnique++;
				} else if (attrib.g_SetValueMode().equals("E")) {
					numPkeyNotUniqueBound++;
				}
			}
		}
		String rules =
			"Rule 1 - There must be one, and only one attribute in the unique key.<BR>\n" +
			"Rule 2 - There must be at least one attribute in the primary key.<BR>\n" +
			"Rule 3 - If the unique key forms part of the primary key, other attributes<BR>\n" +
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;in the primary key must be bound to environment variables.<BR>\n";
		int errcnt = 0;
		if (numUnique < 1) {
			result += "No attributes in the unique index. See rule 1 below.<BR>";
			errcnt++;
		} else if (numUnique > 1) {
			result += "Multiple attributes in the unique index. See rule 1 below.<BR>";
			errcnt++;
		}
		
		if (numPkey < 1) {
			result += "No attributes in the primary key. See rule 2 below.<BR>";
			errcnt++;
		}
		// Rule 3: when the unique key is part of the primary key, every other primary key
		// attribute must be environment-bound. Example: primary key of 3 with 1 unique needs 2
		// bound ones.
		if (numPkeyMarkedUnique > 0 && numPkeyMarkedUnique + numPkeyNotUniqueBound != numPkey) {
			result += "Incorrectly defined overlapping unique and primary keys. See rule 3 below.<BR>";
			errcnt++;
		}
		if (errcnt > 0) result += "<BR>" + rules;
		
		// Check the attributes
		enumx = attribList.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String tmpResult = attrib.validate();
			if (tmpResult != null) {
				errcnt++;
				result += tmpResult;
			}
		}
		
		// null means valid; otherwise an HTML fragment of errors is returned.
		if (errcnt == 0) return null;
		
		return heading + result;
	}
	
	
	private Vector<String> getSessionVariableKey(HttpServletRequest req, HttpServletResponse res) throws RepositoryException {
		Vector<String> key = new Vector<String>();
		
		AltLang lang = new AltLang(req, res, "phinza");
		String altKey = "BASE_LANG";
		if (lang.useAlternateLanguage()) {
			altKey = "ALTERNATE_LANG";
		}
		// The language mode comes first so base and alternate results are cached separately.
		key.add(altKey);
		
		Enumeration<DDAttribute> attribs = getAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attrib = attribs.nextElement();
			if (attrib.g_SetValueMode().equals("E")) {
				String name = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", name);
				key.add(value);
			}
		}
		return key;		
	}
	
	
	
	/**
	 * Equality covers only scope type, scope and name; the layer and loaded state are ignored.
	 * hashCode is not overridden here.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof DDEntity)) return false;
		
		// Two entities are equal if they have the same scope type, scope and name
		DDEntity other = (DDEntity) obj;
		if (scopeType.equals(other.scopeType) && scope.equals(other.scope) && name.equals(other.name)) return true;
		return false;
	}


	public DDEntityJoin findEntityJoin(String name) throws RepositoryException {
		checkPass1Complete();
		for (DDEntityJoin join : joinList.joins()) {
			if (join.getAlias().equals(name))
				return join;
		}
		return null;
	}
	
	public Iterable<DDEntityJoin> joins() {
		return joinList.joins();
	}
	
	public int getNumJoins()
	{
		return joinList.numJoins();
	}

	
	/**
	 * These parsers assume ':' never appears inside the scope type or scope; extra colons end up
	 * in the name part.
	 */
	public static String getScopeTypeFromId(String id) throws EvnoriaException
	{
		int pos = id.indexOf(":");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		return id.substring(0, pos);
	}
	
	public static String getScopeFromId(String id) throws EvnoriaException
	{
		int pos = id.indexOf(":");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		id = id.substring(pos+1);
		pos = id.indexOf(":");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		return id.substring(0,pos);
	}
	
	public static String getNameFromId(String id) throws EvnoriaException
	{
		int pos = id.indexOf(":");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		id = id.substring(pos+1);
		pos = id.indexOf(":");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		return id.substring(pos+1);
	}

	/**
	 * For new-format ids the scope comes first; dots in the scope would move the split points.
	 */
	public static String getScopeTypeFromNewId(String id) throws EvnoriaException
	{
		int pos = id.indexOf(".");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		id = id.substring(pos+1);
		pos = id.indexOf(".");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		return id.substring(0, pos);
	}
	
	public static String getScopeFromNewId(String id) throws EvnoriaException
	{
		int pos = id.indexOf(".");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		return id.substring(0,pos);
	}
	
	public static String getNameFromNewId(String id) throws EvnoriaException
	{
		int pos = id.indexOf(".");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		id = id.substring(pos+1);
		pos = id.indexOf(".");
		if (pos < 0) throw new EvnoriaException("Invalid id (" + id +")");
		return id.substring(pos+1);
	}

	
	public DDAttribute createNewAttribute() throws RepositoryException
	{
        try {
        	
        	// Move through current attributes, looking for the
        	// highest sequence id.
        	int nextSeq = 0;
        	// The new sequence is one more than the highest parseable existing sequence; text that
        	// does not parse counts as 0. Example: sequences 2, "x" and 5 give 6.
        	Enumeration<DDAttribute> attributes = attribList.getAttributes();
        	while (attributes.hasMoreElements()) {
        		DDAttribute tmp = attributes.nextElement();
        		String seqText = tmp.getProperty(DDAttribute.PROPERTY_SEQUENCE);
                int tmpSeq = 0;
                try {
                	tmpSeq = Integer.parseInt(seqText);
                } catch (NumberFormatException e) { }
                if (tmpSeq >= nextSeq) nextSeq = tmpSeq+1;
        	}
        	
        	// Now create a new attribute and allocate it the next sequence number
            String xml = "<attribute></attribute>";
            XData data;
			data = new XData(xml);
	        XNodes nodes = data.getNodes("/attribute");
	        nodes.next();
	        // Whether the DDAttribute constructor registers the attribute is not shown; the caller
	        // receives it and loadProperties relies on the constructor to register.
	        DDAttribute newAttribute = new DDAttribute(this, nodes);
	        newAttribute.setProperty(DDAttribute.PROPERTY_SEQUENCE, Integer.toString(nextSeq));
	        return newAttribute;

        } catch (EvnoriaException e) {
			throw new RepositoryException("Error creating a new attirbute: " + e);
		}
	}



	protected void addAttribute(DDAttribute attrib) throws RepositoryException {
		attribList.addAttribute(attrib);
	}
	
	
	

	protected void addJoin(DDEntityJoin join) {
		joinList.addJoin(join);
	}
	
	

	public long getVersion()
	{
		return versionNumber;
	}
	
	
	public void beenModified()
	{
		dirty = true;
		versionNumber = NorbeLio.nextVersionNumber();	// So changes will be recognised
	}	

	
	// Returns a table of the entities that this entity's attributes link to,
	// along with the names of the attribute(s) that contain the links.
	public Hashtable<DDEntity,String> findLinksFromThisEntity() throws RepositoryException
	{
		Hashtable<DDEntity, String> table = new Hashtable<DDEntity,String>();
		
		Enumeration<DDAttribute> list = attribList.getAttributes();
		while (list.hasMoreElements()) {
			DDAttribute attrib = list.nextElement();
			DDEntity entity = attrib.findLinkedEntity(true);
			if (entity != null) {
				String names = table.get(entity);
				if (names == null) {
					names = attrib.getName();
				} else {
					names = names + ", " + attrib.getName();
				}
				table.put(entity, names);
			}
		}

		return table;
	}

	
	public Hashtable<DDEntity,String> findLinksToThisEntity() throws RepositoryException
	{
		checkPass2Complete();
		Hashtable<DDEntity, String> table = new Hashtable<DDEntity,String>();
		// Only scope type "D" entities can be linked to; the scan is over every entity, so it
		// costs in proportion to the whole model.
		if (!scopeType.equals("D")) {
			return table;
		}
		
		Enumeration<DDEntity> entities = NorbeLio.getEntitiesInAlphabeticOrder();
		while (entities.hasMoreElements()) {
			DDEntity entity = entities.nextElement();

			if (!entity.getScopeType().equals("D")) continue;
			
			Enumeration<DDAttribute> attributes = entity.getAttributes();
			while (attributes.hasMoreElements()) {
				DDAttribute attrib = attributes.nextElement();
				DDEntity entity2 = attrib.findLinkedEntity(true);
				if (entity2 != null) {
					if (entity2.getScope().equals(scope) && entity2.getScopeType().equals("D") && entity2.getName().equals(name)) {
						String names = table.get(entity);
						if (names == null) {
							names = attrib.getName();
						} else {
							names = names + ", " + attrib.getName();
						}
						table.put(entity, names);
					}
				}
			}
		}
		return table;
	}

	
	
    /*
     * =====================================================================
     *                    MODEL REFERENCE 
     * =====================================================================
     */
	
	
	public DDEntity getDatabaseEntity() {
		if (scopeType.equals("D")) {
			return this;
		}
		// A non-"D" entity maps to a database entity only through exactly one join, followed
		// recursively; otherwise null.
		if (joinList.numJoins() == 1) {
			return joinList.getJoin(0).getJoinEntity().getDatabaseEntity();
		}
		return null;
	}
	

	public boolean getAuditEnabled() throws RepositoryException
	{
		String value = getInheritedProperty(PROPERTY_AUDIT_ENABLED);
		if (value == null) return false;
		if (value.toUpperCase().startsWith("Y")) return true;
		return false;
	}
	
	
	
	/**
	 * Find the attribute that links this entity to an audit parent. This
	 * attribute is a user-defined attribute with the audit-link flag
	 * set.
	 * @return The attribute
	 * @throws RepositoryException 
	 */
	public DDAttribute findAuditParent() throws RepositoryException
	{
		Enumeration<DDAttribute> attributes = this.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attrib = attributes.nextElement();
			if (attrib.g_linkIsAuditParent()) {
				return attrib;
			}
		}
		return null;
	}
	
	
	
	
	@Override
	protected String getConfigFilename() {
		return ENTITY_FILENAME_PREFIX + getNewId() + ".xml";
	}

	@Override
	protected String getConfigDirectory() {
		return ENTITY_CONFIG_DIRECTORY;
	}

	@Override
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}


	@Override
	public TProject getLayer() {
		return layer;
	}

	@Override
	protected void loadProperties(XData def) throws RepositoryException
	{
		// Load the definition of the entity. It will consist of
		// attributes, one <entity> element, and one or more <join>s.
		
		// Check the unicode is OK
		try {
			// checkParsed surfaces encoding errors early with a message that names this entity.
			def.checkParsed();
		} catch (XDataException e1) {
			throw new RepositoryException("Error loading definition for " + this.toString() + ": perhaps wrong Unicode?: " + e1);
		}
		
		// Extract the entity name and associated details.
		try {
			XNodes entityNode = def.getNodes("/entity");
			entityNode.next();
			
			// Load the properties
			loadPropertiesFromXml(entityNode);
			
			// Add the attributes
			XNodes list = entityNode.getNodes("./attribute");
			list.first();
			while (list.next()) {
				try {
					// The constructor is assumed to register the attribute with this entity;
					// invalid attributes are skipped, not fatal.
					new DDAttribute(this, list);
				} catch (RepositoryException e) { 
					// Don't add.
				}
			}
		} catch (EvnoriaException e2) {
			// A corrupt file is logged and loading stops, which leaves a partly loaded entity that
			// pass one still marks complete.
			logger.error("Corrupt entity definition file for " + getId() + ": " + e2.toString());
			return;
		}
		
		
		try {
			XNodes list = def.getNodes("/*/join");
			int joinSequence = 0;
			list.first();
			while (list.next()) {
				try {
					// Joins are numbered 0, 1, 2 in file order; that sequence is passed to each
					// join.
					new DDEntityJoin(this, list, joinSequence++);
				} catch (RepositoryException e) {
					// Don't add.
				}
			}
		} catch (EvnoriaException e2) {
			logger.error("Corrupt entity definition file for " + getId() + ": " + e2.toString());
			return;			
		}
	}


	public static Enumeration<String> getValidArchetypes() {
		Vector<String> list = new Vector<String>();
		list.add(ARCHETYPE_MOMENT_INTERVAL);		// M - Moment or interval
		list.add(ARCHETYPE_ROLE);					// R - Role
		list.add(ARCHETYPE_DESCRIPTION); 			// D - Description
		list.add(ARCHETYPE_PARTY_PLACE_THING);		// P - Party, place or thing
		return list.elements();
	}
	
	
	public static String getArchtypeDescription(String type)
	{
		if (type.equals(ARCHETYPE_MOMENT_INTERVAL)) return "Moment/Interval";
		if (type.equals(ARCHETYPE_ROLE)) return "Role";
		if (type.equals(ARCHETYPE_DESCRIPTION)) return "Description";
		if (type.equals(ARCHETYPE_PARTY_PLACE_THING)) return "Party/Place/Thing";
		return "";
	}


	@Override
	protected boolean useUnicode() {
		return false;
	}
}
