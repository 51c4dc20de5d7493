-- ---------------------------------------------------------------------------
-- Generic screens (norbelio.misc).
--   rp_page_control: the kinds of controlled numbers PagenoMaintenanceUIM lists,
--     one row each in co_page_numbers per company, building and department
--     (co_page_numbers is created by sql/workflow.sql / sql/audit.sql).
--   sys_report row 901: a report for SimpleReportUIM with columns and a select
--     button opening the company (sys_report is created by sql/dashboard.sql).
-- ---------------------------------------------------------------------------

CREATE TABLE rp_page_control (
	page_control_type VARCHAR(40) NOT NULL PRIMARY KEY,
	description VARCHAR(100)
);

INSERT INTO rp_page_control (page_control_type, description) VALUES
	('wfWorkflow', 'Workflows'),
	('sysAudit', 'Audit notes'),
	('invoice', 'Invoices');

-- A report on the companies for SimpleReportUIM, on its own dashboard (menu option
-- companyReport): the company number and name are the keys of a row's select button,
-- which opens the companies' screen headed by the chosen name.
INSERT INTO sys_report (sys_report_link, company_no, report_title, definition) VALUES
	(901, 1, 'Company report', '<in><entityName>coCompany</entityName><heading>Company report</heading><column><name>companyNo</name><type>hiddenKey</type></column><column><name>companyName</name><type>hiddenKey</type></column><column><name>companyNo</name></column><column><name>companyName</name></column><column><name>dfltLanguage</name></column><selectButton><uim>norbelio.misc.GenericTableEditUIM</uim><inputData><scopeType>D</scopeType><scope>phinza</scope><entityName>coCompany</entityName><heading>%2</heading></inputData></selectButton></in>');

INSERT INTO sys_dashboard (sys_dashboard_link, company_no, title, num_items_allowed) VALUES
	(901, 1, 'Company report', 1);

INSERT INTO sys_dashboard_item (sys_dashboard_link, item_type, source_link, item_name, width, height, top_pos, left_pos, num_records, num_zoom_records) VALUES
	(901, 'R', 901, 'Company report', 600, 300, 0, 0, 5, 40);
