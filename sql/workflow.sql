-- ---------------------------------------------------------------------------
-- Workflow engine (norbelio.workflow, norbelio.workflowPlugins, norbelio.util.History).
-- wf_workflow: one row per workflow instance; TYPE is the definition's name
--   (config/layers/*/conf-workflow/<TYPE>.workflow); ACTIVE A active, B aborted,
--   C complete, D deleted, I inactive, N new; PARENT_WORKFLOW_ID 0 for a root.
--   WORKFLOW_ID comes from the co_page_numbers sequence 'wfWorkflow'.
-- wf_step_value: the value of each step of an instance ("done" when completed).
-- wf_document: documents linked to an instance.
-- wf_workflow_role: who holds each role (owner, assignee ...) of an instance.
-- fsa_history / wf_status_history: history rows written by norbelio.util.History
--   (VALUE1 workflow id, VALUE2 kind of change, VALUE3 new value).
-- wf_type: the workflow types, for descriptions in lists.
-- Views read by norbelio.workflow.WfViewPluggin (conf-xpc/workflow.xpc).
-- ---------------------------------------------------------------------------

CREATE TABLE wf_workflow (
	workflow_id BIGINT NOT NULL PRIMARY KEY,
	type VARCHAR(80) NOT NULL,
	value VARCHAR(80),
	status VARCHAR(80),
	active VARCHAR(1) DEFAULT 'N',
	description VARCHAR(255),
	parent_workflow_id BIGINT DEFAULT 0,
	parent_workflow_step VARCHAR(80),
	KEY wf_workflow_parent (parent_workflow_id)
);

CREATE TABLE wf_step_value (
	wf_step_value_link BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	workflow_id BIGINT NOT NULL,
	step_name VARCHAR(80) NOT NULL,
	value VARCHAR(80),
	KEY wf_step_value_workflow (workflow_id)
);

CREATE TABLE wf_document (
	wf_document_link BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	workflow_id BIGINT NOT NULL,
	document_type VARCHAR(80) NOT NULL,
	document_key VARCHAR(80),
	name VARCHAR(255),
	created_by VARCHAR(40),
	KEY wf_document_workflow (workflow_id),
	KEY wf_document_key (document_type, document_key)
);

CREATE TABLE wf_workflow_role (
	wf_workflow_role_link BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	workflow_id BIGINT NOT NULL,
	role VARCHAR(40) NOT NULL,
	assignee_type VARCHAR(40),
	assignee_key VARCHAR(80),
	edit_mode VARCHAR(1),
	priority VARCHAR(1),
	KEY wf_workflow_role_workflow (workflow_id, role)
);

CREATE TABLE fsa_history (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	usercode VARCHAR(40),
	category VARCHAR(40),
	description VARCHAR(255),
	value1 VARCHAR(80),
	value2 VARCHAR(80),
	value3 VARCHAR(255),
	value4 VARCHAR(255),
	created_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY fsa_history_value1 (value1)
);

CREATE TABLE wf_status_history (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	usercode VARCHAR(40),
	category VARCHAR(40),
	description VARCHAR(255),
	value1 VARCHAR(80),
	value2 VARCHAR(80),
	value3 VARCHAR(255),
	value4 VARCHAR(255),
	created_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY wf_status_history_value1 (value1)
);

CREATE TABLE wf_type (
	type VARCHAR(80) NOT NULL PRIMARY KEY,
	description VARCHAR(255)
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

-- norbelio.V.jobList: the roles users hold in workflows that are new or active.
CREATE VIEW v_wf_job_list AS
	SELECT w.workflow_id, w.description, w.type, w.value, w.status, w.active,
		r.role, r.edit_mode, r.assignee_type, r.assignee_key, r.priority,
		r.assignee_key AS user_name,
		COALESCE(u.fullname, r.assignee_key) AS assignee_description
	FROM wf_workflow w
	JOIN wf_workflow_role r ON r.workflow_id = w.workflow_id
	LEFT JOIN sys_user_master u ON r.assignee_type = 'sysUserMaster' AND u.user_code = r.assignee_key
	WHERE w.active IN ('N', 'A') AND r.assignee_type = 'sysUserMaster';

-- norbelio.V.workflowStatusHistory: the status changes of each workflow.
CREATE VIEW v_wf_status_history AS
	SELECT id, value1 AS workflow_id, value3 AS status, usercode, created_time, description
	FROM wf_status_history
	WHERE value2 = 'statusChange';

-- norbelio.V.assigneeDtls: each role of each workflow and who holds it.
CREATE VIEW v_wf_assignee_dtls AS
	SELECT r.workflow_id, r.role, r.assignee_type, r.assignee_key, r.edit_mode, r.priority,
		COALESCE(u.fullname, r.assignee_key) AS display_name
	FROM wf_workflow_role r
	LEFT JOIN sys_user_master u ON r.assignee_type = 'sysUserMaster' AND u.user_code = r.assignee_key;

INSERT INTO co_page_numbers (company_no, building_no, department_no, page_control_type, page_prefix, next_page_no, page_no_length) VALUES
	(0, 0, 0, 'wfWorkflow', '', 1, 0);

INSERT INTO wf_type (type, description) VALUES
	('simpleApproval', 'Simple approval');
