-- ---------------------------------------------------------------------------
-- Audit trail (norbelio.repository.Audit, norbelio.misc.AuditTransactionTracking,
-- norbelio.audit.AuditNotesEntryUIM). Updating a record of an entity with
-- <auditEnabled>Y</auditEnabled> (here phinza.D.sysRssFeeds) writes one row per
-- changed field (operation Edit) under a record audit trail number taken from
-- the co_page_numbers control 'sysAudit'; the reason the user then gives is a
-- row with operation Reason under the same number. Entity phinza.D.sysAudit.
-- ---------------------------------------------------------------------------

CREATE TABLE sys_audit (
	sys_audit_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT,
	record_audit_trail_no VARCHAR(30),
	program_name VARCHAR(100),
	user_type VARCHAR(1),
	user_link INT,
	document_type VARCHAR(60),
	document_link VARCHAR(60),
	document_field VARCHAR(60),
	operation VARCHAR(20),
	original_value TEXT,
	new_value TEXT,
	extra_value1 VARCHAR(200),
	extra_value2 VARCHAR(200),
	ref_document_type VARCHAR(60),
	ref_document_link VARCHAR(60),
	modified_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Controlled numbers (norbelio.misc.Sequence); created here unless another area's SQL has.
CREATE TABLE IF NOT EXISTS co_page_numbers (
	co_page_numbers_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	company_no INT NOT NULL DEFAULT 0,
	building_no INT NOT NULL DEFAULT 0,
	department_no INT NOT NULL DEFAULT 0,
	page_control_type VARCHAR(40) NOT NULL,
	page_prefix VARCHAR(20),
	next_page_no BIGINT NOT NULL DEFAULT 1,
	page_no_length INT NOT NULL DEFAULT 0
);

INSERT INTO co_page_numbers (company_no, building_no, department_no, page_control_type, page_prefix, next_page_no, page_no_length) VALUES
	(0, 0, 0, 'sysAudit', '', 1, 0);
