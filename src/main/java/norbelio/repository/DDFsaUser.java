package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * This class represents an FSA user.
 */

public class DDFsaUser implements Comparable<DDFsaUser> {

	// Various possible privilege types
	public static final String PRIVILEGE_MENUS			= "m";		// Specific menu option (LC to view, UC to also edit)
	public static final String PRIVILEGE_XPC			= "x";		// XPC services (LC to execute, UC to also edit database)
	public static final String PRIVILEGE_UIMS			= "u";		// UIMS tables (LC to view, UC to also edit)
	public static final String PRIVILEGE_TABLES			= "t";		// Details about tables (LC to view, UC to also edit)
	public static final String PRIVILEGE_DATABASE		= "d";		// Database logons (LC to view, UC to also edit)
	public static final String PRIVILEGE_TRANSFORMS		= "r";		// Transforms (LC to view, UC to also edit)
	public static final String PRIVILEGE_FOOTPRINTS		= "f";		// Footprints (LC to view, UC to also edit)
	public static final String PRIVILEGE_ADMINISTRATOR	= "a";		// User admin (LC to view FSA list, UC to also edit FSAs)
	
	private NorbeLio dataDictionary;

	// The properties which identify the user
	private String		property_name;					// Username
	private String		property_description;			// Description
	private String		property_password;				// Password
	/**
	 * One letter per privilege. Lowercase grants view; uppercase grants view and edit. E.g. "mTd"
	 * is view menus, edit tables and view database.
	 */
	private String		property_privileges;			// Privilege flags

	public DDFsaUser(NorbeLio dataDictionary, XNodes node) throws RepositoryException {
		this.dataDictionary = dataDictionary;
		this.property_name				= node.getText("name"); 
		this.property_description		= node.getText("description");
		this.property_password			= node.getText("password");
		this.property_privileges		= node.getText("privileges");
	}

  	protected boolean writeXml(PrintWriter pw) {
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<user>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "name", property_name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "description", property_description);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "password", property_password);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "privileges", property_privileges);
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</user>");
		return isOutput;
  	}

	/**
	 * Starts with an empty password and no privileges; the description stays null.
	 */
	protected DDFsaUser(String name) {
		property_name		= name;
		property_password	= "";
		property_privileges = "";
	}

	public String getName() {
		return property_name;
	}

	public String getDescription() {
		return property_description;
	}

	public boolean confirmPassword(String password) {
		return property_password.equals(password);
	}

	private String viewFlag(String flag) {
		return flag.toLowerCase();
	}

	private String editFlag(String flag) {
		return flag.toUpperCase();
	}

	public boolean isAdministrator() {
		// Either case of the administrator letter counts.
		if (property_privileges.indexOf(viewFlag(PRIVILEGE_ADMINISTRATOR)) >= 0 || property_privileges.indexOf(editFlag(PRIVILEGE_ADMINISTRATOR)) >= 0) {
			return true;
		}
		return false;
	}

	public boolean mayView(String flag) {
		if (property_privileges.indexOf(viewFlag(flag)) >= 0 || property_privileges.indexOf(editFlag(flag)) >= 0) {
			return true;
		}
		return false;
	}

	public boolean mayEdit(String flag) {
		// Only the uppercase letter grants edit.
		if (property_privileges.indexOf(editFlag(flag)) >= 0) {
			return true;
		}
		return false;
	}

	public void removePrivilege(String flag) {
		int pos;
		// Removes one occurrence of each case, e.g. "mTd" with "t" becomes "md".
		pos = property_privileges.indexOf(viewFlag(flag));
		if (pos >= 0) {
			property_privileges = property_privileges.substring(0, pos) + 
						  property_privileges.substring(pos + viewFlag(flag).length());
		}
		pos = property_privileges.indexOf(editFlag(flag));
		if (pos >= 0) {
			property_privileges = property_privileges.substring(0, pos) + 
						  property_privileges.substring(pos + editFlag(flag).length());
		}
	}

	public void addViewPrivilege(String flag) {
		// Removing first keeps at most one letter per privilege, so this also downgrades edit to
		// view, e.g. "mT" becomes "mt".
		removePrivilege(flag);
		property_privileges += viewFlag(flag);
	}

	public void addEditPrivilege(String flag) {
		removePrivilege(flag);
		property_privileges += editFlag(flag);
	}

	public void setDescription(String description) {
		property_description = description;
	}

	public void setPassword(String password) {
		property_password = password;
	}

	public void saveToFile() throws RepositoryException {
		// Users are saved as part of the owning NorbeLio file.
		dataDictionary.saveToFile();
	}
	
	/**
	 * Compare one user with another by name.
	 * This method is required for the Comparable interface, which is used primarily in
	 * sorting algorithms, such as Arrays.sort().
	 *  
	 * @param other The comparison
	 * @return 
	 */
	public int compareTo(DDFsaUser other) {
		return this.property_name.compareTo(other.property_name);
	}
}
