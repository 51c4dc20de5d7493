package norbelio.repository;

/**
 * Holds the one data dictionary of this JVM. It is created on first use; loading its
 * configuration is left to the dictionary itself, which loads lazily.
 */
public class DataDictionarySingleton {

	private static NorbeLio dataDictionary = null;

	/**
	 * The data dictionary, created on the first call.
	 */
	public static synchronized NorbeLio getDataDictionary() {
		// The method is synchronized, so two threads on the first call cannot create two
		// dictionaries.
		if (dataDictionary == null) {
			dataDictionary = new NorbeLio();
		}
		return dataDictionary;
	}
}
