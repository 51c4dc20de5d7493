-- ---------------------------------------------------------------------------
-- Transform batches (norbelio.transform): the tables the sample batch
-- config/layers/core/transform/staffAndAssets.transform reads and writes
-- (entities config/layers/core/entities/entity.phinza.D.<name>.xml), and the
-- reference rows its assetLoad step looks up.
-- Company columns default to 1: assetLoad's puts give no companyNo, while its
-- selects ask for company 1.
-- sys_user_master (written by the employeeUpdate step) is the login table of
-- sql/schema.sql.
-- ---------------------------------------------------------------------------

CREATE TABLE sk_item_master (
	sk_item_master_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	item_number VARCHAR(30),
	description VARCHAR(100)
);

CREATE TABLE sk_serial_asset_group (
	sk_serial_asset_group_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	asset_group_desc VARCHAR(60)
);

CREATE TABLE sk_serialized_item (
	sk_serialized_item_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	asset_no VARCHAR(20),
	serial_no VARCHAR(25),
	sk_item_master_link INT,
	description VARCHAR(200),
	model_no VARCHAR(40),
	asset_group INT,
	status VARCHAR(1)
);

CREATE TABLE co_physical_location (
	co_physical_location_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	description VARCHAR(100)
);

CREATE TABLE sys_barcode (
	barcode VARCHAR(40) NOT NULL PRIMARY KEY,
	document_type VARCHAR(40),
	document_key VARCHAR(40),
	created_by VARCHAR(40)
);

CREATE TABLE sk_network_information (
	sk_network_information_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	sk_serialized_item_link INT,
	ip_address VARCHAR(45),
	mac_address VARCHAR(30),
	host_name VARCHAR(60)
);

CREATE TABLE co_physical_location_doc (
	co_physical_location_doc_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	co_physical_location_link INT,
	document_type VARCHAR(40),
	document_key VARCHAR(40),
	movement_plan VARCHAR(20),
	movement_date DATETIME,
	moved_by VARCHAR(40),
	note VARCHAR(200),
	u_pos VARCHAR(10)
);

CREATE TABLE co_attributes (
	co_attributes_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	item_type VARCHAR(40),
	item_key VARCHAR(40),
	attr_name VARCHAR(40),
	attr_value VARCHAR(200)
);

CREATE TABLE co_employee (
	co_employee_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	employee_id VARCHAR(20),
	display_name VARCHAR(100),
	first_name VARCHAR(50),
	last_name VARCHAR(50),
	notify_by INT
);

CREATE TABLE co_contact_master (
	co_contact_master_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	contact_type VARCHAR(4),
	owner_string_link VARCHAR(40),
	priority VARCHAR(1),
	contact_name VARCHAR(100),
	display_name VARCHAR(100),
	work_email VARCHAR(100)
);

-- Reference data for the sample assets (samples/assets.xls)
INSERT INTO sk_item_master (company_no, item_number, description) VALUES
	(1, 'ITM-100', 'Rack server'),
	(1, 'ITM-200', 'Network switch');
INSERT INTO sk_serial_asset_group (company_no, asset_group_desc) VALUES
	(1, 'Servers'),
	(1, 'Network');
INSERT INTO co_physical_location (company_no, description) VALUES
	(1, 'Data Centre 1'),
	(1, 'Data Centre 2');
