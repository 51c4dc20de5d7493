-- ---------------------------------------------------------------------------
-- Security maintenance screens (norbelio.security): the customer and supplier
-- masters a user of type C or S links to (sys_user_master.user_link), the views
-- the screens read (entities phinza.V.userMaster, groupMap, userRoles,
-- groupRoles), and seed groups, roles and role menu items. The security tables
-- themselves are in sql/schema.sql; co_employee is in sql/transform.sql.
-- ---------------------------------------------------------------------------

CREATE TABLE co_customer_master (
	co_customer_master_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	customer_no VARCHAR(20),
	customer_name VARCHAR(100)
);

CREATE TABLE co_supplier_master (
	co_supplier_master_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	supplier_no VARCHAR(20),
	supplier_name VARCHAR(100)
);

-- Users for UserMaintUIM's search. employee_status: no table keeps an
-- employee's status, so it is always null here.
CREATE VIEW v_user_master AS
	SELECT company_no, user_code, fullname, user_type, user_link, notes, administrator,
		system, language, initial_menu, tt_pseudo_delete, CAST(NULL AS CHAR(1)) AS employee_status
	FROM sys_user_master;

-- The groups of each user, with the group's name.
CREATE VIEW v_group_map AS
	SELECT m.user_code, m.group_code, g.name
	FROM sys_group_map m LEFT JOIN sys_user_group g ON g.group_code = m.group_code;

-- The roles given to each user directly, with the role's name.
CREATE VIEW v_user_roles AS
	SELECT u.user_code, u.role_code, r.name
	FROM sys_user_roles u LEFT JOIN sys_roles r ON r.role_code = u.role_code;

-- The roles of each group, with the role's name.
CREATE VIEW v_group_roles AS
	SELECT g.group_code, g.role_code, r.name
	FROM sys_group_roles g LEFT JOIN sys_roles r ON r.role_code = g.role_code;

-- Seed: a group for the administrators (adm belongs to it, sql/seed.sql seeds adm),
-- a read-only role and the menu items of the role "admin" (sql/seed.sql).
INSERT INTO sys_user_group (company_no, group_code, name, description, administrator, system) VALUES
	(1, 'admins', 'Administrators', 'The administrators of the system', 'Y', 'N');

INSERT INTO sys_group_map (user_code, group_code) VALUES
	('adm', 'admins');

INSERT INTO sys_roles (company_no, role_code, name) VALUES
	(1, 'viewer', 'Read only');

INSERT INTO sys_group_roles (group_code, role_code) VALUES
	('admins', 'admin');

INSERT INTO sys_role_menus (role_code, menu_item) VALUES
	('admin', 'coCompany'),
	('admin', 'security'),
	('admin', 'userMaint'),
	('admin', 'groupMasterMaint'),
	('admin', 'userGroupMap'),
	('admin', 'userRoleMap'),
	('admin', 'groupRoleMap'),
	('admin', 'roleMenuMap');
