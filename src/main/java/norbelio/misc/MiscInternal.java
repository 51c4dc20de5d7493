package norbelio.misc;

import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

/**
 * Helpers shared by the XPC plugins (com.evnoria.xpc.backend.MiscInternal is another class).
 */
public class MiscInternal {

	/**
	 * The database context for a user's credentials: the current webapp's database (every user
	 * type shares it).
	 */
	public static Context getContextFromSecurity(XpcSecurity securityDetails) throws XpcException {
		// The credentials are not read, and each call returns a new Context.
		return new Context();
	}
}
