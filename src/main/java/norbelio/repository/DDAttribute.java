package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class refers to a data dictionary attribute.
 */
public class DDAttribute implements Comparable<DDAttribute> {
	
	static Logger logger = LoggerFactory.getLogger(DDAttribute.class);
	
	/*
	 *  The meta properties used at run time
	 */
	public static int numProperties = 0;
	/**
	 * Indices are handed out in declaration order, starting at 0, so moving or inserting a line
	 * renumbers every property after it. Add new properties only through numProperties++ so the
	 * count and the array size in allProperties stay in step.
	 */
	public static int PROPERTY_SEQUENCE = numProperties++;				// Property sequence
	public static int PROPERTY_NAME = numProperties++;					// Name (may have a ":..." suffix)
	public static int PROPERTY_COLUMN_TYPE = numProperties++;			// Database: IDENTITY, VARCHAR, INTEGER, LONG
	public static int PROPERTY_COLUMN_LENGTH = numProperties++;			// Field length, used with VARCHAR
	public static int PROPERTY_UNIQUE_KEY = numProperties++;
	public static int PROPERTY_PRIMARY_KEY = numProperties++;			// Property of the primary key for this record
	public static int PROPERTY_DESCRIPTION = numProperties++;			// A short description
	public static int PROPERTY_HEADING = numProperties++;				// A column and control heading
	public static int PROPERTY_HEADING_ALT_LANG = numProperties++;		// Alternative language heading
	public static int PROPERTY_COLUMN_HEADING = numProperties++;		// An abbreviated heading used for column headers
	public static int PROPERTY_PRECISION = numProperties++;				// Number of decimal places
	public static int PROPERTY_SEARCH_DESCRIPTION = numProperties++;	// Description used when searching
	public static int PROPERTY_DATABASE_COLUMN = numProperties++;		// Database column in the corresponding database table
	public static int PROPERTY_PRELOAD_TYPE = numProperties++;			// Pre-load a drop down list
	public static int PROPERTY_PRELOAD_ENTITY = numProperties++;		// Pre-load this entity into drop down list
	public static int PROPERTY_PRELOAD_VALUE_ATTRIB = numProperties++;	// Pre-load this attribute into drop down list
	public static int PROPERTY_PRELOAD_DESC_ATTRIB = numProperties++;	// Pre-load this attribute into drop down list
	public static int PROPERTY_IN_SEARCH_LIST = numProperties++;		// Do we include this property in the list of summary data fields?
	public static int PROPERTY_IS_SEARCHABLE = numProperties++;			// Include in the search screen
	public static int PROPERTY_SEQUENCE_NAME = numProperties++;			// Where the next unique key is allocated from
	public static int PROPERTY_FIELD_LENGTH = numProperties++;			// Field length, used for HTML input fields
	public static int PROPERTY_IS_DESCRIPTION = numProperties++;		// Used as a description 
	public static int PROPERTY_MULTI_LANGUAGE = numProperties++;		// Can be represented in various languages
	public static int PROPERTY_ENVIRONMENT_NAME = numProperties++;		// Where the value is stored
	public static int PROPERTY_SET_VALUE_MODE = numProperties++;		// Seed value/sequence etc.
	public static int PROPERTY_REQUIRED = numProperties++;				// Must be filled in
	public static int PROPERTY_POPUP = numProperties++;					// HTML popup
	public static int PROPERTY_POPUP_PARAM1 = numProperties++;			// Popup parameter 1
	public static int PROPERTY_POPUP_PARAM2 = numProperties++;			// Popup parameter 2
	public static int PROPERTY_POPUP_PARAM3 = numProperties++;			// Popup parameter 3
	public static int PROPERTY_POPUP_PARAM4 = numProperties++;			// Popup parameter 4
	public static int PROPERTY_POPUP_PARAM5 = numProperties++;			// Popup parameter 5
	public static int PROPERTY_POPUP_PARAM6 = numProperties++;			// Popup parameter 6
	public static int PROPERTY_USE_DEFAULT_FOCUS_HANDLER = numProperties++;
	public static int PROPERTY_INITIAL_VISIBILITY = numProperties++;	// Visibility
	public static int PROPERTY_LINKED_ENTITY = numProperties++;			// Linked to an entity
	public static int PROPERTY_LINK_IS_AUDIT_PARENT = numProperties++;	// Whether the parent is an audit table
	public static int PROPERTY_TYPE_SCOPE_TYPE = numProperties++;		// Identifies the attribute providing this field type
	public static int PROPERTY_TYPE_ATTRIBUTE = numProperties++;		// Identifies the attribute providing this field type
	public static int PROPERTY_INPUT_MASK = numProperties++;			// Optional string to insert/remove unwanted characters
	public static int PROPERTY_PERMISSION_MODE = numProperties++;		// 'not permitted', or 'name required'
	public static int PROPERTY_PRIVILEGE_NAME = numProperties++;		// Name of a privilege required if that mode is selected
	public static int PROPERTY_FIELD_TYPE = numProperties++;
	public static int PROPERTY_EXTRA_DEFINITION = numProperties++;
	
	/**
	 * Sized from numProperties when each instance is built, which is after every PROPERTY_ index
	 * has been assigned. The array therefore holds one slot per index, and setProperty/getProperty
	 * reject anything outside 0..numProperties-1.
	 */
	private String[] allProperties = new String[numProperties];
	
	/// These special attributes have a special meaning
	public static final String PSEUDO_DELETE_NAME = "ttPseudoDelete";
	public static final String PSEUDO_DELETE_COLUMN = "fsa_pseudo_delete";
	
	public final static String DEFAULT_MODE = "N";						// Normal mode
	public final static String DEFAULT_SET_VALUE_MODE = "N";			// Process normally
	public final static int DEFAULT_LENGTH = 20;
	public final static int DEFAULT_FIELD_LENGTH = 20;
	public final static int DEFAULT_PRECISION = 0;
	public final static String DEFAULT_FONT = "arial";
	public final static int DEFAULT_FONT_SIZE = 10;
	
	public static final String MODE_normal = "N";						// Normal field
	public static final String MODE_linkToEntity = "L";					// Links to another entity
	
	public static final String SETVALUEMODE_none = "N";					// No parameters
	public static final String SETVALUEMODE_bindToSessionVar = "E";		// Fixed to a session variable
	public static final String SETVALUEMODE_envVarOnUpdate = "e";		// Set from session variable when updating
	public static final String SETVALUEMODE_sequenceOnAdd = "S";		// Set from sequence on initial add
	public static final String SETVALUEMODE_sequenceOnUpdate = "s";		// Set from sequence on every update
	public static final String SETVALUEMODE_timestampOnAdd = "T";		// Set to current time when adding
	public static final String SETVALUEMODE_timestampOnUpdate = "t";	// Set to current time when updating

	public static final String PRELOAD_none = "-";
	public static final String PRELOAD_allowableValues = "A";
	public static final String PRELOAD_linkedEntity = "L";
	public static final String PRELOAD_databaseTable = "D";
	public static final String PRELOAD_javaClass = "C";					// Preload using a java method
	public static final String PRELOAD_searchLinkedEntity = "l";
	public static final String PRELOAD_searchDatabaseTable = "d";

	public static final String INITIAL_VISIBILITY_none = "-";
	public static final String INITIAL_VISIBILITY_editable = "E";		// Visible for editing
	public static final String INITIAL_VISIBILITY_displayOnly = "D";	// Visible, but can't edit
	public static final String INITIAL_VISIBILITY_label = "L";			// Static label
	public static final String INITIAL_VISIBILITY_invisible = "I";		// Invisible
	public static final String INITIAL_VISIBILITY_neverVisible = "N";	// Never visible
	
	public final static String DEFAULT_ALIGNMENT = "left";				// The default alignment for text fields.
	
	private static final String STRINGS_FILE_ATTRIBUTE_HEADING = "attribute.heading";
	
	private DDEntity entity = null;

	/**
	 * When this item is derived from a parent in an inheritance
	 * tree, this field saves the parent. We try to get property values
	 * from the parent attribute. 
	 */
	private DDAttribute inheritFrom = null;

	/** A unique value for this object */
	private static long nextId = 1;
	private long id;
	
	/** Validation functions for this attribute */
	private Vector<DDValidationFunction> validationFunctions = new Vector<DDValidationFunction>();
	
	/** A list of values that the field can take */
	private AllowableValueList allowableValues = new AllowableValueList(this);
	 
	/** A version number so we will know when it changes */
	private long versionNumber = -1;

	/**
	 * Create an attribute from individual property values, and add it to the entity.
	 */
	public DDAttribute(DDEntity entityP, String scopeTypeP,
			String scopeP,
			String entityNameP,
			String nameP,
			String primaryKeyP,
			String sequenceP,
			String longNameP,
			String descriptionP,
			String longDescriptionP,
			String headingP,
			String headingAltLangP,
			String columnHeadingP,
			String isPrimitiveP,
			String lengthP,
			String numberPrecisionP,
			String fontColorP,
			String fontSizeP,
			String fontP, String alignmentP, String nullDisplayP,
			String inputMaskP,
			String defaultValueP,
			String nullAllowedP,
			String requiredP,
			String rulesP,
			String searchDescriptionP,
			String authorisationP,
			String databaseTableP,
			String databaseColumnP,
			String helpUrlP,
			String preloadTypeP,
			String preloadTableP,
			String preloadValueColumnP,
			String preloadDescColumnP,
			String includeInSearchListP,
			String searchableP,
			String sequenceNameP,
			String fieldLengthP,
			String fieldTypeP,
			String linkEntityP,
			String linkIsAuditParentP,
			String isRecordDescriptionP,
			String isUniqueKeyP,
			String multiLanguageP,
			String tabNameP,
			String typeScopeTypeP,
			String typeAttributeP,
			String inheritModeP,
			String inheritJoinP,
			String inheritAttributeP,
			String useDefaultFocusHandlerP,
			String initialVisibilityP,
			String environmentNameP,
			String modeP,
			String setValueModeP,
			String popupP,
			String popupParam1P,
			String popupParam2P,
			String popupParam3P,
			String popupParam4P,
			String popupParam5P,
			String popupParam6P
			) throws RepositoryException, XpcException {
		
		entity = entityP;
		versionNumber = NorbeLio.nextVersionNumber();
		id = nextId++;
		
		allProperties[PROPERTY_NAME] = nameP;
		allProperties[PROPERTY_PRIMARY_KEY] = primaryKeyP; 
		allProperties[PROPERTY_SEQUENCE] = sequenceP;
		allProperties[PROPERTY_DESCRIPTION] = descriptionP;
		allProperties[PROPERTY_HEADING] = headingP;
		allProperties[PROPERTY_HEADING_ALT_LANG] = headingAltLangP;
		allProperties[PROPERTY_COLUMN_HEADING] = columnHeadingP;
		allProperties[PROPERTY_COLUMN_LENGTH] = lengthP;
		allProperties[PROPERTY_PRECISION] = numberPrecisionP;
		allProperties[PROPERTY_REQUIRED] = requiredP;
		allProperties[PROPERTY_SEARCH_DESCRIPTION] = searchDescriptionP;
		allProperties[PROPERTY_DATABASE_COLUMN] = databaseColumnP;
		allProperties[PROPERTY_PRELOAD_TYPE] = preloadTypeP;
		allProperties[PROPERTY_PRELOAD_ENTITY] = preloadTableP;
		allProperties[PROPERTY_PRELOAD_VALUE_ATTRIB] = preloadValueColumnP;
		allProperties[PROPERTY_PRELOAD_DESC_ATTRIB] = preloadDescColumnP;
		allProperties[PROPERTY_IN_SEARCH_LIST] = includeInSearchListP;
		allProperties[PROPERTY_IS_SEARCHABLE] = searchableP;
		allProperties[PROPERTY_SEQUENCE_NAME] = sequenceNameP;
		allProperties[PROPERTY_FIELD_LENGTH] = fieldLengthP;
		allProperties[PROPERTY_COLUMN_TYPE] = fieldTypeP;
		allProperties[PROPERTY_LINKED_ENTITY] = linkEntityP;
		allProperties[PROPERTY_LINK_IS_AUDIT_PARENT] = linkIsAuditParentP;
		allProperties[PROPERTY_IS_DESCRIPTION] = isRecordDescriptionP;
		allProperties[PROPERTY_UNIQUE_KEY] = isUniqueKeyP;
		allProperties[PROPERTY_MULTI_LANGUAGE] = multiLanguageP;
		allProperties[PROPERTY_USE_DEFAULT_FOCUS_HANDLER] = useDefaultFocusHandlerP;
		allProperties[PROPERTY_INITIAL_VISIBILITY] = initialVisibilityP;
		allProperties[PROPERTY_ENVIRONMENT_NAME] = environmentNameP;
		allProperties[PROPERTY_SET_VALUE_MODE] = setValueModeP;
		allProperties[PROPERTY_POPUP] = popupP;
		allProperties[PROPERTY_POPUP_PARAM1] = popupParam1P;
		allProperties[PROPERTY_POPUP_PARAM2] = popupParam2P;
		allProperties[PROPERTY_POPUP_PARAM3] = popupParam3P;
		allProperties[PROPERTY_POPUP_PARAM4] = popupParam4P;
		allProperties[PROPERTY_POPUP_PARAM5] = popupParam5P;
		allProperties[PROPERTY_POPUP_PARAM6] = popupParam6P;
		allProperties[PROPERTY_TYPE_SCOPE_TYPE] = typeScopeTypeP;
		allProperties[PROPERTY_TYPE_ATTRIBUTE] = typeAttributeP;
		
		// Done last so the entity receives a fully populated attribute. Properties not assigned in
		// this constructor stay null, and getProperty reports them as "".
		entity.addAttribute(this);
	}

	/**
	 * Create the attribute based upon the definition from an XML file.
	 * 
	 * @param entity
	 * @param node
	 * @throws RepositoryException
	 */
	public DDAttribute(DDEntity entity, XNodes node) throws RepositoryException {
		this.entity = entity;
		this.versionNumber = NorbeLio.nextVersionNumber();
		this.id = nextId++;
		
		allProperties[PROPERTY_SEQUENCE] = node.getText("sequence");
		allProperties[PROPERTY_NAME] = node.getText("name"); 
		allProperties[PROPERTY_COLUMN_TYPE] = node.getText("columnType");
		allProperties[PROPERTY_COLUMN_LENGTH] = node.getText("columnLength");
		allProperties[PROPERTY_LINKED_ENTITY] = node.getText("linkedEntity");
		allProperties[PROPERTY_UNIQUE_KEY] = node.getText("uniqueKey");
		allProperties[PROPERTY_PRIMARY_KEY] = node.getText("primaryKey"); 
		allProperties[PROPERTY_DESCRIPTION] = node.getText("description");
		allProperties[PROPERTY_HEADING] = node.getText("heading");
		allProperties[PROPERTY_COLUMN_HEADING] = node.getText("columnHeading");
		allProperties[PROPERTY_PRECISION] = node.getText("precision");
		allProperties[PROPERTY_SEARCH_DESCRIPTION] = node.getText("searchDescription");
		allProperties[PROPERTY_DATABASE_COLUMN] = node.getText("databaseColumn");
		allProperties[PROPERTY_PRELOAD_TYPE] = node.getText("preloadType");
		allProperties[PROPERTY_PRELOAD_ENTITY] = node.getText("preloadEntity");
		allProperties[PROPERTY_PRELOAD_VALUE_ATTRIB] = node.getText("preloadValAttrib");
		allProperties[PROPERTY_PRELOAD_DESC_ATTRIB] = node.getText("preloadDescAttrib");
		allProperties[PROPERTY_IN_SEARCH_LIST] = node.getText("inSearchList");
		allProperties[PROPERTY_IS_SEARCHABLE] = node.getText("searchable");
		allProperties[PROPERTY_SEQUENCE_NAME] = node.getText("sequenceName");
		allProperties[PROPERTY_FIELD_LENGTH] = node.getText("fieldLength");
		allProperties[PROPERTY_IS_DESCRIPTION] = node.getText("isDescription");
		allProperties[PROPERTY_MULTI_LANGUAGE] = node.getText("multiLanguage");
		allProperties[PROPERTY_ENVIRONMENT_NAME] = node.getText("environmentName");
		allProperties[PROPERTY_SET_VALUE_MODE] = node.getText("setValueMode");
		allProperties[PROPERTY_REQUIRED] = node.getText("required");
		allProperties[PROPERTY_POPUP] = node.getText("popup");
		allProperties[PROPERTY_POPUP_PARAM1] = node.getText("popupParam1");
		allProperties[PROPERTY_POPUP_PARAM2] = node.getText("popupParam2");
		allProperties[PROPERTY_POPUP_PARAM3] = node.getText("popupParam3");
		allProperties[PROPERTY_POPUP_PARAM4] = node.getText("popupParam4");
		allProperties[PROPERTY_POPUP_PARAM5] = node.getText("popupParam5");
		allProperties[PROPERTY_POPUP_PARAM6] = node.getText("popupParam6");
		allProperties[PROPERTY_USE_DEFAULT_FOCUS_HANDLER] = node.getText("useDefaultFocusHandler");
		allProperties[PROPERTY_INITIAL_VISIBILITY] = node.getText("initialVisibility");
		allProperties[PROPERTY_LINK_IS_AUDIT_PARENT] = node.getText("linkIsAuditParent");
		allProperties[PROPERTY_TYPE_SCOPE_TYPE] = node.getText("typeScopeType");
		allProperties[PROPERTY_TYPE_ATTRIBUTE] = node.getText("typeAttribute");
		allProperties[PROPERTY_INPUT_MASK] = node.getText("inputMask");
		allProperties[PROPERTY_PERMISSION_MODE] = node.getText("privilegeMode");
		allProperties[PROPERTY_PRIVILEGE_NAME] = node.getText("privilegeName");
		allProperties[PROPERTY_FIELD_TYPE] = node.getText("fieldType");
		allProperties[PROPERTY_EXTRA_DEFINITION] = node.getText("extraDefinition");
		
		
		// If any nested allowable value or validation function fails to parse, the constructor
		// throws before entity.addAttribute. The entity is then never given a half-built
		// attribute. Only the exception's text is carried into the RepositoryException.
		try {
			XNodes list = node.getNodes("./allowableValue");
			while (list.next()) {
				DDAllowableValue av = new DDAllowableValue(list);
				addAllowableValue(av);
			}

			// Validation functions for the attribute
			list = node.getNodes("./validationFunction");
			while (list.next()) {
				DDValidationFunction function = new DDValidationFunction(list);
				addValidationFunction(function);
			}
		} catch (XDataException e) {
			throw new RepositoryException(e.toString());
		}
		
		
		// Registered with the entity last, after every property and nested value has been loaded.
		entity.addAttribute(this);
	}

	public static int getNumProperties() {
		return numProperties;
	}

	/**
	 * Orders by g_Sequence. The difference is taken as a long, so two int sequences cannot
	 * overflow it. Distinct attributes with the same sequence compare as 0, even though equals()
	 * tells them apart by id.
	 */
	public int compareTo(DDAttribute other) {
		long seq1 = this.g_Sequence();
		long seq2 = other.g_Sequence();
		long rv = seq1 - seq2; 
		
		if (rv < 0)
			return -1;
		if (rv > 0)
			return 1;
		
		return 0;
	}

	/**
	 * Convert a string to a long, returning 0 if the conversion
	 * cannot be done.
	 * 
	 * @param val
	 * @return
	 */
	public long convertToLong(String val) {
		try {
			if (val == null) {
				return (long) 0;
			}
			long rv = Long.parseLong(val);
			return rv;
		} catch (NumberFormatException e) {
			return (long) 0;
		}
	}
	
	/**
	 * An empty value stands for "not specified". The result is a sequence of option elements with
	 * no enclosing root.
	 */
	public static String getAlignmentOptions() {
		String options =
		  "  <option>"
		+ "   <value></value>"
		+ "   <description>(not specified)</description>"
		+ "  </option>"
		+ "  <option>"
		+ "   <value>L</value>"
		+ "   <description>Left</description>"
		+ "  </option>"
		+ "  <option>"
		+ "   <value>C</value>"
		+ "   <description>Center</description>"
		+ "  </option>"
		+ "  <option>"
		+ "   <value>R</value>"
		+ "   <description>Right</description>"
		+ "  </option>";
		return options;
	}
	
	/**
	 * Resolution order is the local value, then the unique key of a linked entity, then the
	 * inherited parent, then the type attribute, then defaultValue. The first source that applies
	 * returns straight away, so later sources are never consulted. Only a link set on this
	 * attribute itself counts here (followInheritance is false).
	 */
	public String getEditProperty(int property, String defaultValue) throws RepositoryException {

		// Use the local value if there is one
		String value = getProperty(property);
		if (value != null && !value.equals("")) {
			return value;
		}

		// If there is a linked entity, it's parameters may be used
		// (for various properties).
		DDEntity linkedEntity = findLinkedEntity(false);
		if (linkedEntity != null) {
			DDAttribute uniqueKey = linkedEntity.findUniqueKey();
			if (uniqueKey != null) {
				return uniqueKey.getEditProperty(property, defaultValue);
			}
		}
		
		// If there is a definition inherited from a parent attribute,
		// it may be used
		if (inheritFrom != null) {
			return inheritFrom.getEditProperty(property, defaultValue);
		}
		
		// If there is a type attribute, it may have a definition
		DDAttribute typeAttribute = findTypeAttribute();
		if (typeAttribute != null) {
			return typeAttribute.getEditProperty(property, defaultValue);
		}
		
		// All is lost. Return the default.
		return defaultValue;
	}
	
	/**
	 * Key flags come only from this attribute or its inherited parents. Linked entities and type
	 * attributes are deliberately not followed, so referring to another entity's key never makes
	 * this attribute a key.
	 */
	public String getKeyProperty(int property, String defaultValue) throws RepositoryException {

		// Use the local value if there is one
		String value = getProperty(property);
		if (value != null && !value.equals("")) {
			return value;
		}

		// If there is a definition inherited from a parent attribute,
		// it may be used
		if (inheritFrom != null) {
			return inheritFrom.getKeyProperty(property, defaultValue);
		}
		
		// All is lost. Return the default.
		return defaultValue;
	}

	/**
	 * The order here differs from getEditProperty. A linked entity's unique key wins over any
	 * local value, and the type attribute is tried before the inherited parent. With a link, for
	 * example, the column type and length always come from the key being referred to.
	 */
	public String getColumnProperty(int property, String defaultValue) throws RepositoryException {

		// If the key is supplied from another attribute, use its definition
		DDEntity linkedEntity = findLinkedEntity(true);
		if (linkedEntity != null) {
			DDAttribute uniqueKey = linkedEntity.findUniqueKey();
			if (uniqueKey != null) {
				return uniqueKey.getColumnProperty(property, defaultValue);
			}
		}

		// Use the local value if there is one
		String value = getProperty(property);
		if (!value.equals("")) {
			return value;
		}

		// If there is a type attribute, it may have a definition
		DDAttribute typeAttribute = findTypeAttribute();
		if (typeAttribute != null) {
			return typeAttribute.getColumnProperty(property, defaultValue);
		}

		// If there is a definition inherited from a parent attribute,
		// it may be used
		if (inheritFrom != null) {
			return inheritFrom.getColumnProperty(property, defaultValue);
		}
		
		// All is lost. Return the default.
		return defaultValue;
	}
	
	/**
	 * Use this entity's linked entity, or if it has
	 * none, try inherit from parents.
	 * @param followInheritance
	 * @return
	 * @throws RepositoryException
	 */
	public DDEntity findLinkedEntity(boolean followInheritance)
	throws RepositoryException {

		// If we have an entity locally, use it
		String linkedEntity = allProperties[PROPERTY_LINKED_ENTITY];
		if (linkedEntity != null && !linkedEntity.equals("")) {
			return NorbeLio.findEntity("D", getEntity().getScope(), linkedEntity);
		}
		
		// If we inherit from a parent, maybe they have an entity
		if (followInheritance && inheritFrom != null) {
			return inheritFrom.findLinkedEntity(true);
		}
		
		// No link
		return null;
	}
	
	/**
	 * Find if there is a type attribute, in the primitive or typedef entities.
	 * 
	 * @return
	 * @throws RepositoryException
	 */
	private DDAttribute findTypeAttribute() throws RepositoryException {

		
		// Look in the local types
		String typeScopeType = allProperties[PROPERTY_TYPE_SCOPE_TYPE];
		String typeAttribute = allProperties[PROPERTY_TYPE_ATTRIBUTE];
		if (typeScopeType != null && !typeScopeType.equals("") && typeAttribute != null && !typeAttribute.equals("")) {
			if (typeScopeType.equals("P")) {
				DDEntity primitiveEntity = NorbeLio.findEntity(typeScopeType, "phinza", "primitive");
				if (primitiveEntity == null)
					throw new RepositoryException("Cannot find entity " + DDEntity.getId(typeScopeType, "phinza", "primitive"));
				DDAttribute attrib = primitiveEntity.findAttribute(typeAttribute);
				if (attrib == null) {
					logger.error("Data Model Error: attribute " + getId() + " refers to unknown primitive type '" + typeAttribute + "'");
				}
				return attrib;
			}
			else if (typeScopeType.equals("T")) {
				DDEntity typedefEntity = NorbeLio.findEntity(typeScopeType, entity.getScope(), "typedef");
				if (typedefEntity == null) {
					throw new RepositoryException("Cannot find entity " + DDEntity.getId(typeScopeType, entity.getScope(), "typedef"));
				}
				DDAttribute attrib = typedefEntity.findAttribute(typeAttribute);
				if (attrib == null) {
					logger.error("Data Model Error: attribute " + getId() + " refers to unknown typedef '" + typeAttribute + "'");
				}
				return attrib;
			}
		}
		
		return null;
	}
	
	public String getLiteralFieldType() throws RepositoryException {
		// Don't know how to generate this type as a String
		throw new RepositoryException("DDAttribute.getLiteralFieldType not working yet");
	}

	/**
	 * Get the (user visible) name/heading of an attribute/field.
	 * 
	 * @return
	 * @throws RepositoryException
	 */
	public String g_ColumnHeading() throws RepositoryException {
		String val = getEditProperty(PROPERTY_COLUMN_HEADING,"");
		if (val == null || val.equals("")) {
			val = g_Heading();
		}
		
		return val;
	}

	/**
	 * Get the (user visible) name/heading of an attribute/field.
	 * 
	 * @param altLang Alternative (custom) language
	 * @return
	 */
	public String g_ColumnHeading(AltLang altLang) throws EvnoriaException {
		String id = g_Heading();
		return altLang.getString(id, null, STRINGS_FILE_ATTRIBUTE_HEADING);
	}

	/**
	 * With no column set, one is derived from the name. Each ASCII capital becomes an underscore
	 * followed by the lowercase letter, for example "customerId" -> "customer_id" and "Name" ->
	 * "_name". No character can expand to more than two, so a buffer twice the name's length is
	 * always enough.
	 */
	public String g_DatabaseColumn() throws RepositoryException {
		String column = getEditProperty(PROPERTY_DATABASE_COLUMN, "");
		if (column == null || column.equals("")) {
			String name = getName();
			if (name == null || name.equals("")) {
				return "";
			}
			
			// Change anything with a capital letter into an underline and lowercase letter
			char[] nameArr = name.toCharArray();
			char[] colArr = new char[nameArr.length * 2];
			int colCnt = 0;
			for (int nameCnt = 0; nameCnt < nameArr.length; nameCnt++) {
				if (nameArr[nameCnt] >= 'A' && nameArr[nameCnt] <= 'Z') {
					// An uppercase letter. Add an underscore, and make the letter
					// lowercase.
					colArr[colCnt++] = '_';
					colArr[colCnt++] = (char) (nameArr[nameCnt] + 'a' - 'A');
				} else {
					// Anything else is added as is.
					colArr[colCnt++] = nameArr[nameCnt];
				}
			}
			column = new String(colArr, 0, colCnt);
			return column;
			
		}
		
		// A value has been set.
		return column;
	}

	public DDEntity getEntity() {
		return entity;
	}
	
	public String g_EnvironmentName() throws RepositoryException {
		return getEditProperty(PROPERTY_ENVIRONMENT_NAME, "");
	}
	
	/**
	 * An empty or non-numeric field length gives DEFAULT_FIELD_LENGTH (20).
	 */
	public long g_FieldLength() throws RepositoryException {
		String value = getEditProperty(PROPERTY_FIELD_LENGTH, "");
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return DEFAULT_FIELD_LENGTH;
		}
	}

	public int g_ColumnLength() throws RepositoryException {
		
		String value = getColumnProperty(PROPERTY_COLUMN_LENGTH, "UNKNOWN");
		return valueToInteger(value);
	}

	public String g_ColumnType() throws RepositoryException {
		DDEntity linkedEntity = findLinkedEntity(true);
		// A column referring to another entity gets its type from that entity's unique key.
		// IDENTITY becomes INTEGER because the referring column stores the key values rather than
		// generating them. If the key has no type, the result is "", not "UNKNOWN".
		if (linkedEntity != null) {
			// The key for this entity is supplied by another attribute.
			DDAttribute uniqueKey = linkedEntity.findUniqueKey();
			if (uniqueKey != null) {
				// Use the definition of the unique key of the linked entity.
				String type = uniqueKey.getColumnProperty(PROPERTY_COLUMN_TYPE, "");
				if (type.equals("IDENTITY"))
					type = "INTEGER";
				return type;
			}
		}

		// Use our definition, or a parent
		return getColumnProperty(PROPERTY_COLUMN_TYPE, "UNKNOWN");
	}

	/**
	 * With no heading set, one is derived from the name. A leading lowercase letter is capitalised
	 * and a space goes before each later capital, for example "customerId" -> "Customer Id".
	 * Digits and other characters pass through unchanged, as in "line2Total" -> "Line2 Total".
	 */
	public String g_Heading() throws RepositoryException {
		String val = getEditProperty(PROPERTY_HEADING, "");
		if (val == null || val.equals("")) {
			String name = getName();
			if (name == null || name.equals("")) {
				return "";
			}
			
			// Capitalise the first letter, and put a space before each later capital letter
			char[] nameArr = name.toCharArray();
			char[] hdgArr = new char[nameArr.length * 2];
			int hdgCnt = 0;
			for (int nameCnt = 0; nameCnt < nameArr.length; nameCnt++) {
				if (nameCnt == 0 && nameArr[nameCnt] >= 'a' && nameArr[nameCnt] <= 'z') {
					// The first character, a lowercase letter. Add as upper case.
					hdgArr[hdgCnt++] = (char) (nameArr[nameCnt] + 'A' - 'a');
				} else if (nameCnt > 0 && nameArr[nameCnt] >= 'A' && nameArr[nameCnt] <= 'Z') {
					// Not the first character, but an uppercase letter, add a space before the letter.
					hdgArr[hdgCnt++] = ' ';
					hdgArr[hdgCnt++] = nameArr[nameCnt];
				} else {
					// Anything else is added as is.
					hdgArr[hdgCnt++] = nameArr[nameCnt];
				}
			}
			val = new String(hdgArr, 0, hdgCnt);
			return val;
		}
		
		// A value has been set.
		return val;
	}

	/**
	 * Get the (user visible) name/heading of an attribute/field.
	 * 
	 * @param altLang Alternative (custom) language
	 * @return
	 */
	public String g_Heading(AltLang altLang) throws EvnoriaException {
		String id = g_Heading();
		return altLang.getString(id, null, STRINGS_FILE_ATTRIBUTE_HEADING);
	}
	
	/**
	 * Ids have the form scopeType:scope:entityName:name, for example "D:main:customer:id". The
	 * parsers below split on the first three colons, so only the name part may itself contain a
	 * colon.
	 */
	public String getId() {
		return getId(entity.getScopeType(), entity.getScope(), entity.getName(), getName());
	}
	
	/**
	 * Note the argument order: scopeType comes before scope here, but after it in the EntityType
	 * overload below.
	 */
	@Deprecated
	public static String getId(String scopeType, String scope, String entityName, String name) {
		return scopeType + ":" + scope + ":" + entityName + ":" + name;
	}
	
	public static String getId(String scope, EntityType scopeType, String entityName, String name) {
		return scopeType.getCode() + ":" + scope + ":" + entityName + ":" + name;
	}
	
	public static String getScopeTypeFromId(String id) throws EvnoriaException {
		int pos;
		
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(0, pos);

	}

	public static String getScopeFromId(String id) throws EvnoriaException {
		int pos;
		
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(0, pos);
	}

	public static String getEntityFromId(String id) throws EvnoriaException {
		int pos;
		
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(0, pos);
	}
	
	/**
	 * Returns everything after the third colon, so a name containing colons comes back whole.
	 * Fewer than three colons throws.
	 */
	public static String getNameFromId(String id) throws EvnoriaException {
		int pos;
		
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		id = id.substring(pos + 1);
		pos = id.indexOf(":");
		if (pos < 0)
			throw new EvnoriaException("Invalid id (" + id + ")");
		return id.substring(pos + 1);
	}


	public String g_InitialVisibility() throws RepositoryException {
		return getEditProperty(PROPERTY_INITIAL_VISIBILITY, "");
	}
	
	/**
	 * Return whether this attribute is part of a unique key. The value
	 * may be inherited from a parent attribute.
	 * 
	 * @return
	 * @throws RepositoryException
	 */
	public boolean g_UniqueKey() throws RepositoryException {
		// First see if there is a value in this attribute definition
		String value = getKeyProperty(PROPERTY_UNIQUE_KEY, "");
		return valueToBoolean(value);
	}
	
	public boolean g_InSearchList() throws RepositoryException {
		String value = getEditProperty(PROPERTY_IN_SEARCH_LIST, "");
		return valueToBoolean(value);
	}
	
	/**
	 * Case-insensitive. Anything starting with "Y" ("y", "yes") or exactly "true" is true;
	 * everything else, including "", is false. The getters always pass a non-null value because
	 * their defaults are "".
	 */
	private boolean valueToBoolean(String value) {
	
		String uc = value.toUpperCase();
		if (uc.startsWith("Y") || uc.equals("TRUE"))
			return true;
		return false;
	}

	/**
	 * Non-numbers give 0. This includes the "UNKNOWN" default from g_ColumnLength, so a missing
	 * column length reads as 0.
	 */
	private int valueToInteger(String value) {
		
		try {
			int rv = Integer.parseInt(value);
			return rv;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public boolean g_IsDescription() throws RepositoryException {
		String value = getEditProperty(PROPERTY_IS_DESCRIPTION, "");
		return valueToBoolean(value);
	}
	
	public boolean g_MultiLanguage() throws RepositoryException {
		String value = getEditProperty(PROPERTY_MULTI_LANGUAGE, "");
		return valueToBoolean(value);
	}
	
	public String g_TypeScopeType() throws RepositoryException {
		return getEditProperty(PROPERTY_TYPE_SCOPE_TYPE, "");
	}
	
	public String g_TypeAttribute() throws RepositoryException {
		return getEditProperty(PROPERTY_TYPE_ATTRIBUTE, "");
	}
	
	/**
	 * Lists only entities of scope type "D", with names XML-escaped, after an empty "(not
	 * specified)" choice.
	 */
	public static String getLinkEntityOptions() throws RepositoryException {

		String options = "<option>\n <value></value>\n <description>(not specified)</description>\n</option>\n";
		
		Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
		while (enumx.hasMoreElements()) {
			DDEntity entity = enumx.nextElement();
			if (!entity.getScopeType().equals("D"))
				continue;

			options += "  <option>\n"
				 + "   <value>" + XData.xmlFmt(entity.getName()) + "</value>\n"
				 + "   <description>" + XData.xmlFmt(entity.getName()) + "</description>\n"
				 + "  </option>\n";
		}
		return options;
	}

	/**
	 * Falls back to the derived heading when no description is found.
	 */
	public String g_Description() throws RepositoryException {
		String val = getEditProperty(PROPERTY_DESCRIPTION,  "");
		if (val == null || val.equals("")) {
			val = g_Heading();
		}
		
		return val;
	}

	/**
	 * Return the name of this attribute. 
	 * 
	 * If we are using an extended name (e.g. xxx:sss=yyy) then the
	 * basic name (the xxx part) is returned.
	 * 
	 * @return
	 */
	public String getName() {
		// The name may have a ":..." suffix, which we don't want.
		String name;
		try {
			name = getEditProperty(PROPERTY_NAME, "");
		} catch (RepositoryException e) {
			return "";
		}
		int pos = name.indexOf(":");
		if (pos >= 0)
			return name.substring(0, pos);
		return name;
	}
	
	/**
	 * Return the full name, which may include column information.
	 * 
	 * @return or null if it hasn't been defined.
	 */
	public String getNameUsedForMapping() {
		return allProperties[PROPERTY_NAME];
	}
	
	public String g_Popup() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP, "");
	}

	public String g_PopupParam1() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP_PARAM1, "");
	}
	public String g_PopupParam2() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP_PARAM2, "");
	}
	public String g_PopupParam3() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP_PARAM3, "");
	}
	public String g_PopupParam4() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP_PARAM4, "");
	}
	public String g_PopupParam5() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP_PARAM5, "");
	}
	public String g_PopupParam6() throws RepositoryException {
		return getEditProperty(PROPERTY_POPUP_PARAM6, "");
	}
	
	public String g_PreloadDescAttrib() throws RepositoryException {
		return getEditProperty(PROPERTY_PRELOAD_DESC_ATTRIB, "");
	}
	
	public String g_PreloadEntity() throws RepositoryException {
		return getEditProperty(PROPERTY_PRELOAD_ENTITY, "");
	}
	
	public String g_PreloadType() throws RepositoryException {
		return getEditProperty(PROPERTY_PRELOAD_TYPE, "");
	}
	
	/**
	 * A failed link lookup is treated as no link. With a link, the choices are none, preload and
	 * search on the linked entity. Without one, they are table options, plus allowable values only
	 * when this attribute has some.
	 */
	public Enumeration<String> getPreloadTypeOptions() {
		DDEntity linkedEntity = null;
		try {
			linkedEntity = findLinkedEntity(true);
		} catch (RepositoryException e) {
			// Ignore
		}
		
		Vector<String> values = new Vector<String>();
		if (linkedEntity != null) {
			values.add("-");		
			values.add(PRELOAD_linkedEntity);
			values.add(PRELOAD_searchLinkedEntity);
		} else {
			values.add("-");		
			values.add(PRELOAD_databaseTable);
			values.add(PRELOAD_searchDatabaseTable);
			if (getNumAllowableValues() > 0) {
				values.add(PRELOAD_allowableValues);
			}
		}

		return values.elements();
	}
	
	/**
	 * Null, "" and "-" all mean no preload.
	 */
	public static String getPreloadTypeDescription(String value) {
		if (value == null || value.equals("") || value.equals("-"))
			return "No Preload or Searching";
		if (value.equals(PRELOAD_linkedEntity))
			return "Preload from linked entity";
		if (value.equals(PRELOAD_searchLinkedEntity))
			return "Popup search for linked entity";
		if (value.equals(PRELOAD_databaseTable))
			return "Preload from a table";
		if (value.equals(PRELOAD_searchDatabaseTable))
			return "Popup search in table";
		if (value.equals(PRELOAD_allowableValues))
			return "Preload allowable values";
		return "Unknown prtype " + value;
	}
	
	/**
	 * "-" (no setting) is offered last. getInitialVisibilityDescription shows it as "Default".
	 */
	public Enumeration<String> getInitialVisibilityOptions() {
		
		Vector<String> values = new Vector<String>();
		values.add(INITIAL_VISIBILITY_editable);		
		values.add(INITIAL_VISIBILITY_displayOnly);		
		values.add(INITIAL_VISIBILITY_invisible);
		values.add(INITIAL_VISIBILITY_label);
		values.add(INITIAL_VISIBILITY_neverVisible);
		values.add("-");
		return values.elements();
	}
	
	public static String getInitialVisibilityDescription(String value) {
		if (value == null || value.equals("") || value.equals(INITIAL_VISIBILITY_none))
			return "Default";
		if (value.equals(INITIAL_VISIBILITY_editable))
			return "Editable";
		if (value.equals(INITIAL_VISIBILITY_displayOnly))
			return "Display only";
		if (value.equals(INITIAL_VISIBILITY_invisible))
			return "Invisible";
		if (value.equals(INITIAL_VISIBILITY_label))
			return "Label";
		if (value.equals(INITIAL_VISIBILITY_neverVisible))
			return "Never Visible";
		return "Unknown (" + value + ")";
	}

	public String g_PreloadValueAttrib() throws RepositoryException {
		return getEditProperty(PROPERTY_PRELOAD_VALUE_ATTRIB, "");
	}
	
	public boolean g_PrimaryKey() throws RepositoryException {
		String value = getKeyProperty(PROPERTY_PRIMARY_KEY, "");
		return valueToBoolean(value);
	}
	
	public boolean g_IsSearchable() throws RepositoryException {
		String value = getEditProperty(PROPERTY_IS_SEARCHABLE, "");
		return valueToBoolean(value);
	}
	
	/**
	 * Falls back to the derived heading when no search description is found.
	 */
	public String g_SearchDescription() throws RepositoryException {
		String val = getEditProperty(PROPERTY_SEARCH_DESCRIPTION, "");
		if (val == null || val.equals("")) {
			val = g_Heading();
		}
		
		return val;
	}
	
	/**
	 * A missing sequence reads as "0" and a non-numeric one as 0. If the lookup throws, MAX_VALUE
	 * is returned so that attribute sorts after all others.
	 */
	public int g_Sequence() {
		try {
			String seq = getKeyProperty(PROPERTY_SEQUENCE, "0");

			// Allow non-numbers
			int rv = valueToInteger(seq);
			return rv;
		} catch (RepositoryException e) {
			return Integer.MAX_VALUE;
		}
	}
	
	public String g_SequenceName() throws RepositoryException {
		return getEditProperty(PROPERTY_SEQUENCE_NAME, "");
	}
	
	public String g_SetValueMode() throws RepositoryException {
		return getEditProperty(PROPERTY_SET_VALUE_MODE, "");
	}
	
	public static Enumeration<String> getSetValueModeOptions() {
		Vector<String> values = new Vector<String>();
		values.add(DDAttribute.SETVALUEMODE_none);		
		values.add(DDAttribute.SETVALUEMODE_sequenceOnAdd);		
		values.add(DDAttribute.SETVALUEMODE_sequenceOnUpdate);		
		values.add(DDAttribute.SETVALUEMODE_bindToSessionVar);		
		values.add(DDAttribute.SETVALUEMODE_envVarOnUpdate);		
		values.add(DDAttribute.SETVALUEMODE_timestampOnAdd);		
		values.add(DDAttribute.SETVALUEMODE_timestampOnUpdate);		
		return values.elements();
	}
	
	public static String getSetValueModeDescription(String value) {
		if (value == null || value.equals("") || value.equals(SETVALUEMODE_none))
			return "None";
		if (value.equals(SETVALUEMODE_sequenceOnAdd))
			return "Set from sequence on initial add";
		if (value.equals(SETVALUEMODE_sequenceOnUpdate))
			return "Set from sequence on every update";
		if (value.equals(SETVALUEMODE_bindToSessionVar))
			return "Fixed to session Variable";
		if (value.equals(SETVALUEMODE_envVarOnUpdate))
			return "Set from session variable when updating";
		if (value.equals(SETVALUEMODE_timestampOnAdd))
			return "Set to current time when adding";
		if (value.equals(SETVALUEMODE_timestampOnUpdate))
			return "Set to current time when updating";
		return "Unknown prtype " + value;
		
	}
	
	public boolean g_Required() throws RepositoryException {
		String value = getEditProperty(PROPERTY_REQUIRED, "");
		return valueToBoolean(value);
	}
	
	public String g_InputMask() throws RepositoryException {
		return getEditProperty(PROPERTY_INPUT_MASK, "");
	}
	
	/**
	 * Return whether the linked entity is the audit parent of this one.
	 * 
	 * @return
	 * @throws RepositoryException
	 */
	public boolean g_linkIsAuditParent() throws RepositoryException {
		// First see if there is a value in this attribute definition
		String value = getKeyProperty(PROPERTY_LINK_IS_AUDIT_PARENT, "");
		return valueToBoolean(value);
	}
	
	public String g_PrivilegeMode() throws RepositoryException {
		return getEditProperty(PROPERTY_PERMISSION_MODE, "");
	}
	
	public String g_PrivilegeName() throws RepositoryException {
		return getEditProperty(PROPERTY_PRIVILEGE_NAME, "");
	}

	public String g_FieldType() throws RepositoryException {
		return getEditProperty(PROPERTY_FIELD_TYPE, "");
	}

	public String g_ExtraDefinition() throws RepositoryException {
		return getEditProperty(PROPERTY_EXTRA_DEFINITION, "");
	}
	
	
	
	
	
	/*****************************************
	 * Runtime processing of attributes. 
	 *****************************************/
	
	/**
	 * Identify this attribute by its layer, entity and name.
	 */
	public String toString() {
		return entity.getLayer() + ".attrib[" + entity.getScopeType() + ":" + entity.getScope() + ":" + entity.getName() + ":" + getName() + "]";
	}
	
	/**
	 * Validate this attribute, returning an error message if
	 * there's a problem.
	 * 
	 * @return null if all is well. An error message if there is a problem.
	 * @throws RepositoryException 
	 */
	public String validate() throws RepositoryException {
		
		String result = "";
		int errcnt = 0;
		
		if (errcnt == 0)
			return null;	// Doesn't look as if we have a problem.
		
		return result;
	}

	public void addValidationFunction(DDValidationFunction func) {
		validationFunctions.add(func);
	}
	
	public int getNumValidationFunctions() {
		return validationFunctions.size();
	}
	
	/**
	 * @deprecated Use validationFunctions()
	 * @return
	 */
	@Deprecated
	public Enumeration<DDValidationFunction> getValidationFunctions() {
		return validationFunctions.elements();
	}
	
	/**
	 * Return the validation functions of this attribute
	 * @return
	 */
	public Iterable<DDValidationFunction> validationFunctions() {
		return validationFunctions;
	}

	/**
	 * Override parent's hash code
	 * 
	 * @return
	 */
	public int hashCode() {
		// Derived only from id, so attributes that are equal() always share a hash. For positive
		// ids the range is 0..32767.
		return (int) (id % 32768);
	}

	/**
	 * Override parent's equals
	 * 
	 * @return
	 */
	final public boolean equals(Object obj) {
		if (!(obj instanceof DDAttribute))
			return false;
		DDAttribute other = (DDAttribute) obj;
		if (other.id == this.id)
			return true;
		return false;
	}

	/**
	 * Only an exact "VARCHAR" gets a length suffix, for example "VARCHAR(40)". Unlike
	 * getIsNumeric, the case must match.
	 */
	public String getTypeDescription() throws RepositoryException {
		String type = this.g_ColumnType();
		if (type.equals("VARCHAR"))
			type += "(" + g_ColumnLength() + ")";
		return type;
	}

	/**
	 * Determine whether another attribute of the same entity has the same name. 
	 * 
	 * @return true if another attribute in this entity has this name.
	 * @throws RepositoryException
	 */
	public boolean isJoined() throws RepositoryException {
		String thisName = this.getName();
		Enumeration<DDAttribute> enumx = this.getEntity().getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute other = enumx.nextElement();
			if (other.equals(this))
				continue;
			if (other.getName().equals(thisName))
				return true;
		}
		return false;
	}
	
	/**
	 * Output this attribute's XML description to a file.
	 * 
	 * @param pw
	 * @return TRUE if the properties are different to the defaults and something
	 * was actually written.
	 */
	protected boolean writeXml(PrintWriter pw) {

		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<attribute>");
		DDSavableAsFile.writeXmlElement(pw, 2, "name", this.getName());
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "sequence", allProperties[PROPERTY_SEQUENCE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "columnType", allProperties[PROPERTY_COLUMN_TYPE]);
		// A column length of "0" is treated as the default and left out of the file, as are
		// precision and field length below.
		if (!propertyHasValue(PROPERTY_COLUMN_LENGTH, "0")) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "columnLength", allProperties[PROPERTY_COLUMN_LENGTH]);
		}
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "uniqueKey", allProperties[PROPERTY_UNIQUE_KEY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "primaryKey", allProperties[PROPERTY_PRIMARY_KEY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "description", allProperties[PROPERTY_DESCRIPTION]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "heading", allProperties[PROPERTY_HEADING]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "columnHeading", allProperties[PROPERTY_COLUMN_HEADING]);
		
		if (!propertyHasValue(PROPERTY_PRECISION, "0")) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "precision", allProperties[PROPERTY_PRECISION]);
		}
		
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchDescription", allProperties[PROPERTY_SEARCH_DESCRIPTION]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "databaseColumn", allProperties[PROPERTY_DATABASE_COLUMN]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadType", allProperties[PROPERTY_PRELOAD_TYPE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadEntity", allProperties[PROPERTY_PRELOAD_ENTITY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadValAttrib", allProperties[PROPERTY_PRELOAD_VALUE_ATTRIB]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "preloadDescAttrib", allProperties[PROPERTY_PRELOAD_DESC_ATTRIB]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "inSearchList", allProperties[PROPERTY_IN_SEARCH_LIST]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchable", allProperties[PROPERTY_IS_SEARCHABLE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "sequenceName", allProperties[PROPERTY_SEQUENCE_NAME]);
		
		if (!propertyHasValue(PROPERTY_FIELD_LENGTH, "0")) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "fieldLength", allProperties[PROPERTY_FIELD_LENGTH]);
		}

		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "isDescription", allProperties[PROPERTY_IS_DESCRIPTION]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "multiLanguage", allProperties[PROPERTY_MULTI_LANGUAGE]);
		
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "environmentName", allProperties[PROPERTY_ENVIRONMENT_NAME]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "setValueMode", allProperties[PROPERTY_SET_VALUE_MODE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "required", allProperties[PROPERTY_REQUIRED]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popup", allProperties[PROPERTY_POPUP]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam1", allProperties[PROPERTY_POPUP_PARAM1]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam2", allProperties[PROPERTY_POPUP_PARAM2]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam3", allProperties[PROPERTY_POPUP_PARAM3]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam4", allProperties[PROPERTY_POPUP_PARAM4]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam5", allProperties[PROPERTY_POPUP_PARAM5]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "popupParam6", allProperties[PROPERTY_POPUP_PARAM6]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "useDefaultFocusHandler", allProperties[PROPERTY_USE_DEFAULT_FOCUS_HANDLER]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "initialVisibility", allProperties[PROPERTY_INITIAL_VISIBILITY]);
		
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "linkedEntity", allProperties[PROPERTY_LINKED_ENTITY]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "linkIsAuditParent", allProperties[PROPERTY_LINK_IS_AUDIT_PARENT]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "typeScopeType", allProperties[PROPERTY_TYPE_SCOPE_TYPE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "typeAttribute", allProperties[PROPERTY_TYPE_ATTRIBUTE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "inputMask", allProperties[PROPERTY_INPUT_MASK]);
		
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "privilegeMode", allProperties[PROPERTY_PERMISSION_MODE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "privilegeName", allProperties[PROPERTY_PRIVILEGE_NAME]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "fieldType", allProperties[PROPERTY_FIELD_TYPE]);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "extraDefinition", allProperties[PROPERTY_EXTRA_DEFINITION]);
		

		// Save the details of allowable values
		try {
			Enumeration<DDAllowableValue> enumx = allowableValues.getAllowableValues(true);
			while (enumx.hasMoreElements()) {
				DDAllowableValue av = enumx.nextElement();
				
				// Each nested value is first asked, with a null writer, whether it has anything to
				// write. Only those that do are written.
				if (pw != null && !av.writeXml(null)) {
					// When writing, skip values that have nothing to output
					continue;
				}
				
				isOutput |= av.writeXml(pw);
			}

			// Save the details of validation functions
			for (Iterator<DDValidationFunction> it = validationFunctions.iterator(); it.hasNext();) {
				DDValidationFunction func = it.next();
				
				if (pw != null && !func.writeXml(null)) {
					// When writing, skip functions that have nothing to output
					continue;
				}
				
				isOutput |= func.writeXml(pw);
			}
		} catch (RepositoryException e) {
			logger.error("Error saving entity " + getEntity().getId() + " to file: " + e);
		}
		

		
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</attribute>");
		return isOutput;
	}
	
	public final boolean isSomethingToSave() throws RepositoryException {
		return writeXml(null);
	}
	
	/**
	 * An unset (null) property never matches, so an unset length or precision is still passed to
	 * writeXmlElement.
	 */
	private boolean propertyHasValue(int property, String value) {
		String str = allProperties[property];
		if (str == null)
			return false;
		if (str.equals(value))
			return true;
		return false;
	}
	
	/*
	 * Very general string properties, stored locally in this attribute.
	 */
	public void setProperty(int property, String value) throws RepositoryException {

		if (property < 0 || property >= numProperties) {
			throw new RepositoryException("Internal Error: setProperty: unknown roperty (" + property + ")");
		}
		
		// No need to update if there's no change
		if (value == null) {
			return;
		}
		
		String oldValue = allProperties[property];
		if (oldValue != null && oldValue.equals(value)) {
			return;
		}
		
		allProperties[property] = value;
		beenModified();
	}

	/**
	 * Never returns null: an unset property reads as "". Callers can compare with equals("")
	 * without a null check.
	 */
	public String getProperty(int property) throws RepositoryException {
		if (property < 0 || property >= numProperties) {
			throw new RepositoryException("Internal Error: getProperty: unknown property (" + property + ")");
		}
		
		String value = allProperties[property];
		if (value == null)
			value = "";
		return value;
	}

	
	/**
	 * Get a string containing all the options available for the mode
	 * of an attribute. 
	 * 
	 * @return
	 */
	public static String getModeOptions() {
		String options =
		  "  <option>"
		+ "   <value>N</value>"
		+ "   <description>Normal Field</description>"
		+ "  </option>"
		+ "  <option>"
		+ "   <value>L</value>"
		+ "   <description>Link to another Entity</description>"
		+ "  </option>";
		return options;
	}
	
	public long getVersion() {
		return this.versionNumber;
	}
	
	/**
	 * The attribute has changed. Tell it's parent so everything
	 * can be aware.
	 */
	public void beenModified() {
		this.versionNumber = NorbeLio.nextVersionNumber();
		this.entity.beenModified();
	}
	
	
	
	/*********************************************
	 * Allowable values, and manipulating them
	 *********************************************/

	/**
	 * Add an allowable value to the attribute.
	 * 
	 * @param av
	 */
	public void addAllowableValue(DDAllowableValue av) {
		allowableValues.addAllowableValue(av);
	}
	
	/**
	 * A hidden allowable value is reported as absent, just like one that does not exist.
	 */
	public DDAllowableValue getAllowableValueById(long id) {
		DDAllowableValue av = allowableValues.getAllowableValueById(id);
		if (av == null || av.getHidden())
			return null;
		
		return av;
	}

	/**
	 * A hidden value is reported as null here too.
	 */
	public DDAllowableValue getAllowableValue(String value) {
		DDAllowableValue av = allowableValues.getAllowableValue(value);
		if (av == null || av.getHidden())
			return null;
		
		return av;
	}

	public int getNumAllowableValues() {
		return allowableValues.getNumAllowableValues();
	}
	
	/**
	 * Delete the allowable value.
	 * @param value
	 * @return the result from the allowable value list.
	 */
	public boolean deleteAllowableValue(String value) {
		return allowableValues.deleteAllowableValue(value);
	}

	public boolean deleteAllowableValueById(long id) {
		return allowableValues.deleteAllowableValueById(id);
	}
	
	public Enumeration<DDAllowableValue> getAllowableValues(boolean ignoreInheritance) throws RepositoryException {
		return allowableValues.getAllowableValues(ignoreInheritance);
	}

	/**
	 * The type is upper-cased before comparing, so "integer" counts as numeric. An "UNKNOWN" type
	 * is not numeric.
	 */
	public boolean getIsNumeric() throws RepositoryException {
		String type = g_ColumnType().toUpperCase();
		if (type.equals("IDENTITY") || type.equals("INTEGER") || type.equals("LONG") || type.equals("DOUBLE")) {
			return true;
		}
		return false;
	}

	/************************************************
	 * Support for inheritance
	 ************************************************/

	/**
	 * An attribute at a lower level in an inheritance tree can take it's definition
	 * from the parent attribute.
	 * 
	 * @param attrib
	 */
	protected void setInheritFrom(DDAttribute attrib) {
		inheritFrom = attrib;
	}

	/**
	 * Return the attribute from which this one is inherited, or null if not.
	 * @return
	 */
	public DDAttribute getInheritFrom() {
		return inheritFrom;
	}

	int junk1() {
		return 0;
	}

}
