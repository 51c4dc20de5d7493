-- ---------------------------------------------------------------------------
-- Attachments (norbelio.attachments): files attached to a document, entity
-- phinza.D.coAttachments. document_type is the entity of the document (e.g.
-- coCompany), document_key its key; document_path is relative to the top
-- layer's local-data/ directory (documents/<prefix>_<file name>);
-- content_type keeps the first three characters of the upload's MIME type.
-- ---------------------------------------------------------------------------

CREATE TABLE co_attachments (
	co_attachments_link INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	document_key VARCHAR(60),
	document_type VARCHAR(60),
	document_path VARCHAR(255),
	content_type VARCHAR(60),
	timestamp DATETIME,
	tab VARCHAR(40)
);

-- The sample file shipped in config/layers/site/local-data/documents.
INSERT INTO co_attachments (document_key, document_type, document_path, content_type, timestamp, tab) VALUES
	('1', 'coCompany', 'documents/1_welcome.txt', 'tex', '2026-01-01 00:00:00', NULL);
