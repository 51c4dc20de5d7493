-- ---------------------------------------------------------------------------
-- Legacy repository tables (norbelio.repository): the data dictionary as it was
-- kept in the database before the XML files of the configuration layers.
-- Read by GetAllTranslationServlet (every label and heading with its
-- alternate-language text) and by the SetPrloadType program (entity.table_name,
-- attribute.link_entity, is_unique_key; it sets attribute.preload_type from the
-- row count of the linked entity's table). A few rows to run them with.
-- ---------------------------------------------------------------------------

CREATE TABLE strings (
	string VARCHAR(255) NOT NULL,
	alternate VARCHAR(255)
);

CREATE TABLE entity (
	entity_name VARCHAR(80) NOT NULL PRIMARY KEY,
	table_name VARCHAR(80),
	heading VARCHAR(100),
	heading_alt_lang VARCHAR(100)
);

CREATE TABLE attribute (
	entity_name VARCHAR(80) NOT NULL,
	attribute_name VARCHAR(80) NOT NULL,
	heading VARCHAR(100),
	heading_alt_lang VARCHAR(100),
	link_entity VARCHAR(80) NOT NULL DEFAULT '',
	is_unique_key CHAR(1) NOT NULL DEFAULT 'N',
	preload_type CHAR(1) NOT NULL DEFAULT '-',
	PRIMARY KEY (entity_name, attribute_name)
);

CREATE TABLE menu (
	menu_name VARCHAR(80) NOT NULL PRIMARY KEY,
	label VARCHAR(100),
	label_alt_lang VARCHAR(100)
);

CREATE TABLE menu_option (
	menu_option_name VARCHAR(80) NOT NULL PRIMARY KEY,
	label VARCHAR(100),
	label_alt_lang VARCHAR(100),
	description VARCHAR(255),
	description_alt_lang VARCHAR(255)
);

CREATE TABLE uimodule (
	class_name VARCHAR(200) NOT NULL PRIMARY KEY,
	label VARCHAR(100),
	label_alt_lang VARCHAR(100),
	short_label VARCHAR(100),
	short_label_alt_lang VARCHAR(100)
);

INSERT INTO strings (string, alternate) VALUES
	('Save', 'Speichern'),
	('Cancel', 'Abbrechen');

INSERT INTO entity (entity_name, table_name, heading, heading_alt_lang) VALUES
	('coCompany', 'co_company', 'Company', 'Firma'),
	('sysUserMaster', 'sys_user_master', 'User', 'Benutzer'),
	('primitive', '', 'Primitive', 'Primitiv');

INSERT INTO attribute (entity_name, attribute_name, heading, heading_alt_lang, link_entity, is_unique_key, preload_type) VALUES
	('coCompany', 'companyNo', 'Company number', 'Firmennummer', '', 'Y', '-'),
	('coCompany', 'companyName', 'Company name', 'Firmenname', '', 'N', '-'),
	('sysUserMaster', 'userCode', 'User code', 'Benutzerkennung', '', 'Y', '-'),
	('sysUserMaster', 'companyNo', 'Company', 'Firma', 'coCompany', 'N', '-'),
	('coEmployee', 'userCode', 'Users', 'Benutzer', 'sysUserMaster', 'N', '-'),
	('coEmployee', 'employeeId', 'Employee', 'Mitarbeiter', 'sysUserMaster', 'Y', '-'),
	('primitive', 'text', 'Text', 'Text', '', 'N', '-');

INSERT INTO menu (menu_name, label, label_alt_lang) VALUES
	('mainMenu', 'Main menu', 'Hauptmenü');

INSERT INTO menu_option (menu_option_name, label, label_alt_lang, description, description_alt_lang) VALUES
	('coCompany', 'Companies', 'Firmen', 'Maintain the companies', 'Firmen pflegen'),
	('saveAll', 'Saves', 'Sicherungen', '', NULL);

INSERT INTO uimodule (class_name, label, label_alt_lang, short_label, short_label_alt_lang) VALUES
	('norbelio.workflow.WorkflowListUIM', 'My tasks', 'Meine Aufgaben', 'Tasks', 'Aufgaben');
