package norbelio.repository;

import com.evnoria.xpc.XpcSecurity;

/**
 * Decides what a user may do with a privilege. Each permission mode names its plugin class in
 * dataModel/permission.&lt;mode&gt;.xml.
 */
public interface DDPermissionPlugin {

	/** The field may be shown. */
	String PERMISSION_DISPLAY = "display";

	/** The field may be shown and changed. */
	String PERMISSION_EDIT = "edit";

	/** The permission mode whose plugin answers Y or N. */
	String PERMISSION_MODE_BOOLEAN = "boolean";

	/**
	 * The operation the user is allowed, given the one requested (PERMISSION_DISPLAY or
	 * PERMISSION_EDIT); in the boolean mode, "Y" or "N". Anything else means not even display.
	 */
	String permittedOperation(XpcSecurity sec, String privilegeName, String requestedOperation)
			throws RepositoryException;
}
