package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;
import com.evnoria.xpc.XpcSecurityException;
import com.evnoria.xpc.XpcSecurityPlugginParameter;
import com.evnoria.xpc.backend.XpcSecurityImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.basic.AuthConfigSingleton;
import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.misc.StringEncrypter;
import norbelio.misc.TtConfig;

/**
 * The security plugin of the user types phinza, norbelio.admin, evnoria.admin and
 * workbench.admin (conf-xpc): the user must be a row of sys_user_master, not pseudo-deleted,
 * whose password matches (stored encrypted with StringEncrypter when AuthConfigSingleton says so).
 * <p>
 * It sets on the credentials: userCode, userName (the full name), userType (E, C or S),
 * companyNo, companyName (co_company), coEmployeeLink / coCustomerMasterLink / coSupplierMasterLink (userLink, by user
 * type), userMenu, initialMenuOption, language, administrator, temporaryLogin ("Y" for a
 * temporary account, else unset), DateFormat / TimestampFormat / TimeFormat (conf/date.conf, if
 * set there), and the XML lists usersRoles (&lt;usersRoles&gt;&lt;role&gt;) and usersMenuItems
 * (&lt;usersMenuItems&gt;&lt;menuItem&gt;): the user's roles, direct (sys_user_roles) and through
 * the user's groups (sys_group_map, sys_group_roles), and their menu items (sys_role_menus).
 */
public class SysUserSecurityPluggin extends XpcSecurityImpl {

	static Logger logger = LoggerFactory.getLogger(SysUserSecurityPluggin.class);

	/**
	 * Filled by login and read by hasRole. Roles are only added here, never cleared.
	 */
	private Set<String> roles = new HashSet<String>();

	public SysUserSecurityPluggin() throws XpcException {
		super();
	}

	@Override
	public boolean login(String userType, String userName, String password, XpcSecurityPlugginParameter parameters)
			throws XpcSecurityException, XpcException {
		// A null name or password fails the login without touching the database.
		if (userName == null || password == null) {
			return false;
		}
		Context context = MiscInternal.getContextFromSecurity(this);
		Connection con = context.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("select company_no, user_code, fullname, user_type, user_link,"
					+ " password, initial_menu, initial_menu_option, language, administrator, temporary_login,"
					+ " tt_pseudo_delete, (select company_name from co_company c"
					+ " where c.company_no=sys_user_master.company_no) company_name from sys_user_master where user_code=?");
			// The login name is looked up as user_code, and the same value keys the role queries
			// below.
			ps.setString(1, userName);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				return false;
			}
			String stored = nvl(rs.getString("password"));
			// Deleted users and wrong passwords both return false. A stored password that does not
			// decrypt gives null, which never equals the non-null password.
			if (nvl(rs.getString("tt_pseudo_delete")).equals("Y") || !password.equals(decrypt(stored))) {
				ps.close();
				return false;
			}

			String type = nvl(rs.getString("user_type"));
			String link = nvl(rs.getString("user_link"));
			// userCode is taken from the row, not from the login name passed in.
			parameters.setValue("userCode", rs.getString("user_code"));
			parameters.setValue("userName", nvl(rs.getString("fullname")));
			parameters.setValue("userType", type);
			parameters.setValue("companyNo", nvl(rs.getString("company_no")));
			parameters.setValue("companyName", nvl(rs.getString("company_name")));
			// The link goes under one name chosen by user type. Any other type sets no link.
			if (type.equals("E")) {
				parameters.setValue("coEmployeeLink", link);
			} else if (type.equals("C")) {
				parameters.setValue("coCustomerMasterLink", link);
			} else if (type.equals("S")) {
				parameters.setValue("coSupplierMasterLink", link);
			}
			parameters.setValue("userMenu", nvl(rs.getString("initial_menu")));
			parameters.setValue("initialMenuOption", nvl(rs.getString("initial_menu_option")));
			parameters.setValue("language", nvl(rs.getString("language")));
			parameters.setValue("administrator", nvl(rs.getString("administrator")));
			// Any other value, including NULL, leaves temporaryLogin unset rather than "N".
			if (nvl(rs.getString("temporary_login")).equals("Y")) {
				parameters.setValue("temporaryLogin", "Y");
			}
			ps.close();

			// This runs only after the row checks pass, so a failed login loads no roles.
			loadRolesAndMenuItems(con, userName, parameters);
			loadDateFormats(parameters);
			return true;
		} catch (SQLException e) {
			throw new XpcException("Login check failed for '" + userName + "': " + e);
		} finally {
			context.releaseConnection(con);
		}
	}

	/**
	 * Every user type may use every entity: access is given through menus and roles.
	 */
	@Override
	public boolean mayAccessEntity(String entityType, String accessMode) {
		return true;
	}

	/**
	 * Every user type may use every module: access is given through menus and roles.
	 */
	@Override
	public boolean mayAccessModule(String moduleName) {
		return true;
	}

	@Override
	public boolean hasRole(String role) {
		return roles.contains(role);
	}

	/*
	 * === IMPLEMENTATION ===============================================
	 */

	private void loadRolesAndMenuItems(Connection con, String userCode, XpcSecurityPlugginParameter parameters)
			throws SQLException {
		// Direct roles and group roles are merged. union drops duplicates, so a role held both
		// ways appears once. Both ? take the same user code.
		PreparedStatement ps = con.prepareStatement("select role_code from sys_user_roles where user_code=?"
				+ " union select r.role_code from sys_group_map g, sys_group_roles r"
				+ " where g.user_code=? and r.group_code=g.group_code order by 1");
		ps.setString(1, userCode);
		ps.setString(2, userCode);
		ResultSet rs = ps.executeQuery();
		StringBuilder xml = new StringBuilder("<" + XpcSecurity.VARIABLE_USERS_ROLE_LIST + ">");
		while (rs.next()) {
			roles.add(rs.getString(1));
			xml.append("<role>").append(XData.xmlFmt(rs.getString(1))).append("</role>");
		}
		ps.close();
		xml.append("</" + XpcSecurity.VARIABLE_USERS_ROLE_LIST + ">");
		parameters.setXml(XpcSecurity.VARIABLE_USERS_ROLE_LIST, new XData(xml.toString()));

		// Uses the same role set as above. distinct keeps each menu item once, even when several
		// roles grant it.
		ps = con.prepareStatement("select distinct m.menu_item from sys_role_menus m where m.role_code in"
				+ " (select role_code from sys_user_roles where user_code=?"
				+ " union select r.role_code from sys_group_map g, sys_group_roles r"
				+ " where g.user_code=? and r.group_code=g.group_code) order by 1");
		ps.setString(1, userCode);
		ps.setString(2, userCode);
		rs = ps.executeQuery();
		xml = new StringBuilder("<" + XpcSecurity.VARIABLE_USERS_MENU_ITEMS_LIST + ">");
		while (rs.next()) {
			xml.append("<menuItem>").append(XData.xmlFmt(rs.getString(1))).append("</menuItem>");
		}
		ps.close();
		xml.append("</" + XpcSecurity.VARIABLE_USERS_MENU_ITEMS_LIST + ">");
		parameters.setXml(XpcSecurity.VARIABLE_USERS_MENU_ITEMS_LIST, new XData(xml.toString()));
	}

	/**
	 * The date formats of conf/date.conf, for logins that do not go through LoginServlet
	 * (which sets them again). Empty or missing values are left unset.
	 */
	private void loadDateFormats(XpcSecurityPlugginParameter parameters) {
		// Any failure reading the file is logged and ignored, so the login still succeeds without
		// date formats.
		try {
			String fileName = TtConfig.cfgFilename("conf", "date.conf");
			if (fileName == null) {
				return;
			}
			XData config = XData.loadXDataFromFile(fileName, false, true);
			setIfNotEmpty(parameters, "DateFormat", config.getText("/*/dateformat"));
			setIfNotEmpty(parameters, "TimestampFormat", config.getText("/*/timestampformat"));
			setIfNotEmpty(parameters, "TimeFormat", config.getText("/*/timeformat"));
		} catch (Exception e) {
			logger.warn("Cannot read conf/date.conf: " + e);
		}
	}

	private static void setIfNotEmpty(XpcSecurityPlugginParameter parameters, String name, String value) {
		if (value != null && !value.equals("")) {
			parameters.setValue(name, value);
		}
	}

	/**
	 * The password as stored, decrypted when passwords are stored encrypted. A password that
	 * does not decrypt matches nothing.
	 */
	private static String decrypt(String stored) {
		// With encryption off, the stored text is compared as it is.
		if (!AuthConfigSingleton.getInstance().isEncryptPasswordsFlag()) {
			return stored;
		}
		try {
			return new StringEncrypter().decrypt(stored);
		} catch (Exception e) {
			logger.warn("Stored password does not decrypt: " + e);
			return null;
		}
	}

	private static String nvl(String value) {
		return (value == null) ? "" : value;
	}
}
