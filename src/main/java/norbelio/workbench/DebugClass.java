/*
 * Looks up one repository entity by three fixed strings, takes its attribute named "lastPolled",
 * reads that attribute's name and many of its properties into local strings, and prints them all
 * on one line to standard output. Nothing is returned or stored. A RepositoryException from the
 * entity or attribute lookup is caught and its stack trace printed; no other exception is caught
 * here.
 */
package norbelio.workbench;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class DebugClass {

	/**
	 * Each call repeats the same lookup and prints a fresh snapshot of the attribute's current
	 * property values.
	 */
	public void doStuff() {
		try {
			// All three arguments are literals, so every call inspects the same entity. The
			// attribute is then found on that entity by its name.
			DDEntity entity = NorbeLio.findEntityButDontCheckLoaded("E", "phinza", "amDeviceMaster");
			DDAttribute attribute =entity.findAttribute("lastPolled");
			
			// Each getProperty call reads one property through its DDAttribute key constant. The
			// attribute's name alone comes from getName instead of a property key. The local
			// variable names only mirror the constants and take part in no lookup.
			String PROPERTY_SEQUENCE = attribute.getProperty(DDAttribute.PROPERTY_SEQUENCE);
			String PROPERTY_NAME = attribute.getName();
			String PROPERTY_COLUMN_TYPE = attribute.getProperty(DDAttribute.PROPERTY_COLUMN_TYPE);
			String PROPERTY_COLUMN_LENGTH = attribute.getProperty(DDAttribute.PROPERTY_COLUMN_LENGTH);
			String PROPERTY_UNIQUE_KEY = attribute.getProperty(DDAttribute.PROPERTY_UNIQUE_KEY);
			String PROPERTY_PRIMARY_KEY = attribute.getProperty(DDAttribute.PROPERTY_PRIMARY_KEY);
			String PROPERTY_DESCRIPTION = attribute.getProperty(DDAttribute.PROPERTY_DESCRIPTION);
			String PROPERTY_HEADING = attribute.getProperty(DDAttribute.PROPERTY_HEADING);
			String PROPERTY_HEADING_ALT_LANG = attribute.getProperty(DDAttribute.PROPERTY_HEADING_ALT_LANG);
			String PROPERTY_COLUMN_HEADING = attribute.getProperty(DDAttribute.PROPERTY_COLUMN_HEADING);
			String PROPERTY_PRECISION = attribute.getProperty(DDAttribute.PROPERTY_PRECISION);
			String PROPERTY_SEARCH_DESCRIPTION = attribute.getProperty(DDAttribute.PROPERTY_SEARCH_DESCRIPTION);
			String PROPERTY_DATABASE_COLUMN = attribute.getProperty(DDAttribute.PROPERTY_DATABASE_COLUMN);
			String PROPERTY_PRELOAD_TYPE = attribute.getProperty(DDAttribute.PROPERTY_PRELOAD_TYPE);
			String PROPERTY_PRELOAD_ENTITY = attribute.getProperty(DDAttribute.PROPERTY_PRELOAD_ENTITY);
			String PROPERTY_PRELOAD_VALUE_ATTRIB = attribute.getProperty(DDAttribute.PROPERTY_PRELOAD_VALUE_ATTRIB);
			String PROPERTY_PRELOAD_DESC_ATTRIB = attribute.getProperty(DDAttribute.PROPERTY_PRELOAD_DESC_ATTRIB);
			String PROPERTY_IN_SEARCH_LIST = attribute.getProperty(DDAttribute.PROPERTY_IN_SEARCH_LIST);
			String PROPERTY_IS_SEARCHABLE = attribute.getProperty(DDAttribute.PROPERTY_IS_SEARCHABLE);
			String PROPERTY_SEQUENCE_NAME = attribute.getProperty(DDAttribute.PROPERTY_SEQUENCE_NAME);
			String PROPERTY_FIELD_LENGTH = attribute.getProperty(DDAttribute.PROPERTY_FIELD_LENGTH);
			String PROPERTY_IS_DESCRIPTION = attribute.getProperty(DDAttribute.PROPERTY_IS_DESCRIPTION);
			String PROPERTY_MULTI_LANGUAGE = attribute.getProperty(DDAttribute.PROPERTY_MULTI_LANGUAGE);
			String PROPERTY_ENVIRONMENT_NAME = attribute.getProperty(DDAttribute.PROPERTY_ENVIRONMENT_NAME);
			String PROPERTY_SET_VALUE_MODE = attribute.getProperty(DDAttribute.PROPERTY_SET_VALUE_MODE);
			String PROPERTY_REQUIRED = attribute.getProperty(DDAttribute.PROPERTY_REQUIRED);
			String PROPERTY_POPUP = attribute.getProperty(DDAttribute.PROPERTY_POPUP);
			String PROPERTY_POPUP_PARAM1 = attribute.getProperty(DDAttribute.PROPERTY_POPUP_PARAM1);
			String PROPERTY_POPUP_PARAM2 = attribute.getProperty(DDAttribute.PROPERTY_POPUP_PARAM2);
			String PROPERTY_POPUP_PARAM3 = attribute.getProperty(DDAttribute.PROPERTY_POPUP_PARAM3);
			String PROPERTY_POPUP_PARAM4 = attribute.getProperty(DDAttribute.PROPERTY_POPUP_PARAM4);
			String PROPERTY_POPUP_PARAM5 = attribute.getProperty(DDAttribute.PROPERTY_POPUP_PARAM5);
			String PROPERTY_POPUP_PARAM6 = attribute.getProperty(DDAttribute.PROPERTY_POPUP_PARAM6);
			String PROPERTY_USE_DEFAULT_FOCUS_HANDLER = attribute.getProperty(DDAttribute.PROPERTY_USE_DEFAULT_FOCUS_HANDLER);
			String PROPERTY_INITIAL_VISIBILITY = attribute.getProperty(DDAttribute.PROPERTY_INITIAL_VISIBILITY);
			String PROPERTY_LINKED_ENTITY = attribute.getProperty(DDAttribute.PROPERTY_LINKED_ENTITY);
			String PROPERTY_TYPE_SCOPE_TYPE = attribute.getProperty(DDAttribute.PROPERTY_TYPE_SCOPE_TYPE);
			String PROPERTY_TYPE_ATTRIBUTE = attribute.getProperty(DDAttribute.PROPERTY_TYPE_ATTRIBUTE);
			String PROPERTY_INPUT_MASK = attribute.getProperty(DDAttribute.PROPERTY_INPUT_MASK);
		
			// Labels and values are joined by string concatenation with no separator. For example,
			// sequence "3" and name "lastPolled" produce
			// "PROPERTY_SEQUENCE3PROPERTY_NAMElastPolled". A property that returns null appears as
			// the text "null". Values from PROPERTY_SEQUENCE_NAME onward are appended bare, with
			// no label before them.
			System.out.println("PROPERTY_SEQUENCE"+PROPERTY_SEQUENCE+
			"PROPERTY_NAME"+PROPERTY_NAME+
			"PROPERTY_COLUMN_TYPE"+PROPERTY_COLUMN_TYPE+
			"PROPERTY_COLUMN_LENGTH"+PROPERTY_COLUMN_LENGTH+
			"PROPERTY_UNIQUE_KEY"+PROPERTY_UNIQUE_KEY+
			"PROPERTY_PRIMARY_KEY"+PROPERTY_PRIMARY_KEY+
			"PROPERTY_DESCRIPTION"+PROPERTY_DESCRIPTION+
			"PROPERTY_HEADING"+PROPERTY_HEADING+
			"PROPERTY_HEADING_ALT_LANG"+PROPERTY_HEADING_ALT_LANG+
			"PROPERTY_COLUMN_HEADING"+PROPERTY_COLUMN_HEADING+
			"PROPERTY_PRECISION"+PROPERTY_PRECISION+
			"PROPERTY_PRECISION"+PROPERTY_SEARCH_DESCRIPTION+
			"PROPERTY_DATABASE_COLUMN"+PROPERTY_DATABASE_COLUMN+
			"PROPERTY_PRELOAD_TYPE"+PROPERTY_PRELOAD_TYPE+
			"PROPERTY_PRELOAD_ENTITY"+PROPERTY_PRELOAD_ENTITY+
			"PROPERTY_PRELOAD_VALUE_ATTRIB"+PROPERTY_PRELOAD_VALUE_ATTRIB+
			"PROPERTY_PRELOAD_DESC_ATTRIB"+PROPERTY_PRELOAD_DESC_ATTRIB+
			"PROPERTY_IN_SEARCH_LIST"+PROPERTY_IN_SEARCH_LIST+
			"PROPERTY_IS_SEARCHABLE"+PROPERTY_IS_SEARCHABLE+
			PROPERTY_SEQUENCE_NAME+
			PROPERTY_FIELD_LENGTH+
			PROPERTY_IS_DESCRIPTION+
			PROPERTY_MULTI_LANGUAGE+
			PROPERTY_ENVIRONMENT_NAME+
			PROPERTY_SET_VALUE_MODE+
			PROPERTY_REQUIRED+
			PROPERTY_POPUP+
			PROPERTY_POPUP_PARAM1+
			PROPERTY_POPUP_PARAM2+
			PROPERTY_POPUP_PARAM3+
			PROPERTY_POPUP_PARAM4+
			PROPERTY_POPUP_PARAM5+
			PROPERTY_POPUP_PARAM6+
			PROPERTY_USE_DEFAULT_FOCUS_HANDLER+
			PROPERTY_INITIAL_VISIBILITY+
			PROPERTY_LINKED_ENTITY+
			PROPERTY_TYPE_SCOPE_TYPE+
			PROPERTY_TYPE_ATTRIBUTE+
			PROPERTY_INPUT_MASK
			
			);
			
		} catch (RepositoryException e) {
			// The failure is only reported on standard error, and the method then returns normally
			// without printing any properties.
			e.printStackTrace();
		}
		
	}
}
