package norbelio.misc;

/**
 * A class containing static functions defining options used for debugging.
 * Since they are all in the one place, they are easy to find and clean up later.
 */
public class DebugOptions
{
	/**
	 * Debugging switches read elsewhere. Change these return values to turn the behaviour on or
	 * off.
	 */
	public static boolean debugDatabaseEncoding() { return true; }
	public static String debugDatabaseAttribute() { return "headingAltLang"; }

	// Always regenerate the data dictionary (rather than just when
	// data dictionary generation is switched on).
	public static boolean alwaysReloadDataDictionary() { return false; }

	/**
	 * A callback function called every time an entity or attribute is read from the database.
	 * This is useful for debugging, e.g. to pause execution on a breakpoint when a particular attribute is loaded.
	 *
	 * @param name name of the entity or attribute being loaded
	 */
	static public void loadingAttributeFromDatabase(String name)
	{
		// The empty body is deliberate: the test gives a line to break on for that one name only.
		// A null name throws.
		if (name.equals("headingAltLang")) {	// Place a breakpoint here
		}

	}

}
