-- ---------------------------------------------------------------------------
-- Dashboards, reports and RSS feeds (norbelio.dashboard, norbelio.rss,
-- norbelio.misc.SimpleReportUIM).
--   sys_dashboard / sys_dashboard_item: the dashboards DashboardToolUIM designs
--     and DashboardNewUIM shows; item_type R report (source_link a sys_report),
--     X RSS feed (a sys_rss_feeds), C chart, E Espress report, J Jasper report.
--   sys_report: reports; definition is the input of SimpleReportUIM
--     (<in><entityName>..</entityName>..</in>), read through the view
--     phinza.V.reportDtls (conf-xpc/dashboard.xpc).
--   sys_rss_feeds: feeds; a feed_url starting with "/" is on this server
--     (the sample feed src/main/webapp/rss/sampleFeed.xml).
--   gr_chart_master, sys_espress_report, sys_jasper_reports: the other item
--     sources DashboardToolUIM offers; a chart opens in phinza.chart_maintenance.ChartUIM,
--     an Espress report in phinza.espress_report.DisplayEspressUIM (both stand-ins,
--     stubs/java), a Jasper report in norbelio.reports.DisplayJasperUIM, which fills
--     report_file (a .jrxml under report_templates/ of a configuration layer).
-- ---------------------------------------------------------------------------

CREATE TABLE sys_dashboard (
	sys_dashboard_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	title VARCHAR(100),
	num_items_allowed INT
);

CREATE TABLE sys_dashboard_item (
	sys_dashboard_item_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	sys_dashboard_link INT NOT NULL,
	item_type VARCHAR(1),
	source_link INT,
	item_name VARCHAR(100),
	width INT,
	height INT,
	top_pos INT,
	left_pos INT,
	num_records INT,
	num_zoom_records INT
);

CREATE TABLE sys_report (
	sys_report_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	report_title VARCHAR(100),
	definition TEXT
);

CREATE VIEW v_report_dtls AS
	SELECT sys_report_link, company_no, report_title, definition
	FROM sys_report;

CREATE TABLE sys_rss_feeds (
	rss_feed_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	feed_url VARCHAR(255),
	feed_title VARCHAR(100),
	tt_pseudo_delete VARCHAR(1) DEFAULT 'N'
);

CREATE TABLE gr_chart_master (
	gr_chart_master_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 1,
	chart_name VARCHAR(100)
);

CREATE TABLE sys_espress_report (
	sys_espress_report_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	description VARCHAR(100)
);

CREATE TABLE sys_jasper_reports (
	sys_jasper_reports_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	report_name VARCHAR(100),
	report_parameters VARCHAR(255),
	report_file VARCHAR(255)
);

INSERT INTO sys_report (sys_report_link, company_no, report_title, definition) VALUES
	(1, 1, 'Companies', '<in><entityName>coCompany</entityName><heading>Companies</heading></in>');

INSERT INTO sys_rss_feeds (rss_feed_link, feed_url, feed_title) VALUES
	(1, '/ttsvr/rss/sampleFeed.xml', 'Sample news'),
	(2, '/ttsvr/rss/sampleFeed.xml', 'Company notices');

INSERT INTO gr_chart_master (gr_chart_master_link, company_no, chart_name) VALUES
	(1, 1, 'Monthly sales');

INSERT INTO sys_espress_report (sys_espress_report_link, description) VALUES
	(1, 'Sales summary');

INSERT INTO sys_jasper_reports (sys_jasper_reports_link, report_name, report_parameters, report_file) VALUES
	(1, 'Users', NULL, 'users.jrxml');

INSERT INTO sys_dashboard (sys_dashboard_link, company_no, title, num_items_allowed) VALUES
	(1, 1, 'Overview', 4);

INSERT INTO sys_dashboard_item (sys_dashboard_link, item_type, source_link, item_name, width, height, top_pos, left_pos, num_records, num_zoom_records) VALUES
	(1, 'R', 1, 'Companies', 300, 200, 0, 0, 5, 40),
	(1, 'X', 1, 'Sample news', 300, 200, 0, 310, NULL, NULL);
