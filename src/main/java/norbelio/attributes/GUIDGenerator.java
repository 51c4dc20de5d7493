package norbelio.attributes;

import java.util.UUID;

/**
 * Random globally unique ids (MiscFunctions names stored files with them).
 */
public class GUIDGenerator {

	/**
	 * A new random id; its toString() is the id's text.
	 */
	public static UUID randomGUID() {
		// A version 4 UUID from a cryptographically strong generator; uniqueness rests on chance
		// and is not checked.
		return UUID.randomUUID();
	}
}
