package norbelio.repository;

import com.evnoria.xpc.XpcSecurity;

/**
 * Grants whatever is requested; "Y" when nothing is requested (the boolean mode). Used for
 * attributes with no permission mode.
 */
public class PermissionPlugin_always implements DDPermissionPlugin {

	@Override
	public String permittedOperation(XpcSecurity sec, String privilegeName, String requestedOperation) {
		// A null operation means the boolean mode, which expects "Y" or "N".
		if (requestedOperation == null) {
			return "Y";
		}
		return requestedOperation;
	}
}
