-- ---------------------------------------------------------------------------
-- XPC and login (com.evnoria.xpc, norbelio.xpc): the sequence table of the
-- phinza.sequence / norbelio.sequence objects, the users the security plugin
-- norbelio.xpc.SysUserSecurityPluggin checks (sys_user_master), and the role,
-- group and menu tables it reads the user's roles and menu items from (also
-- maintained by the norbelio.security screens).
-- ---------------------------------------------------------------------------

CREATE TABLE sequence (
	name VARCHAR(60) NOT NULL PRIMARY KEY,
	sequence INT NOT NULL DEFAULT 1
);

-- user_type: E employee, C customer, S supplier; user_link: the co_employee /
-- co_customer_master / co_supplier_master link. password: plain, or
-- norbelio.misc.StringEncrypter text when conf/auth.conf sets encryptPasswords.
-- initial_menu: the menu (dataModel/menu.<name>.xml) the user sees first.
-- temporary_login Y: an account that is logged out when it leaves its screen.
CREATE TABLE sys_user_master (
	company_no INT NOT NULL DEFAULT 1,
	user_code VARCHAR(40) NOT NULL PRIMARY KEY,
	fullname VARCHAR(100),
	user_type VARCHAR(1),
	user_link INT,
	password VARCHAR(100),
	notes VARCHAR(255),
	administrator VARCHAR(1) DEFAULT 'N',
	system VARCHAR(1) DEFAULT 'N',
	language VARCHAR(10),
	appearance VARCHAR(40),
	initial_menu_option VARCHAR(60),
	initial_menu VARCHAR(60),
	temporary_login VARCHAR(1) DEFAULT 'N',
	tt_pseudo_delete VARCHAR(1) DEFAULT 'N'
);

-- The users that may log in (entity phinza.V.sysUserList).
CREATE VIEW sys_user_list AS
	SELECT company_no, user_code, fullname, user_type
	FROM sys_user_master
	WHERE tt_pseudo_delete IS NULL OR tt_pseudo_delete <> 'Y';

CREATE TABLE sys_roles (
	company_no INT NOT NULL DEFAULT 1,
	role_code VARCHAR(40) NOT NULL PRIMARY KEY,
	name VARCHAR(100)
);

CREATE TABLE sys_user_roles (
	user_code VARCHAR(40) NOT NULL,
	role_code VARCHAR(40) NOT NULL,
	PRIMARY KEY (user_code, role_code)
);

CREATE TABLE sys_user_group (
	company_no INT NOT NULL DEFAULT 1,
	group_code VARCHAR(40) NOT NULL PRIMARY KEY,
	name VARCHAR(100),
	description VARCHAR(255),
	administrator VARCHAR(1) DEFAULT 'N',
	system VARCHAR(1) DEFAULT 'N',
	email_address VARCHAR(100)
);

CREATE TABLE sys_group_map (
	user_code VARCHAR(40) NOT NULL,
	group_code VARCHAR(40) NOT NULL,
	PRIMARY KEY (user_code, group_code)
);

CREATE TABLE sys_group_roles (
	group_code VARCHAR(40) NOT NULL,
	role_code VARCHAR(40) NOT NULL,
	PRIMARY KEY (group_code, role_code)
);

-- menu_item: a menu or menu option name of the repository (dataModel/).
CREATE TABLE sys_role_menus (
	sys_role_menus_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	role_code VARCHAR(40) NOT NULL,
	menu_item VARCHAR(60) NOT NULL
);

-- ---------------------------------------------------------------------------
-- Repository configuration (config/layers/core/entities): the companies,
-- entity phinza.D.coCompany, kept by the "Companies" menu option
-- (norbelio.misc.GenericTableEditUIM).
-- ---------------------------------------------------------------------------

CREATE TABLE co_company (
	company_no INT NOT NULL PRIMARY KEY,
	company_name VARCHAR(100),
	dflt_language VARCHAR(10)
);
