-- ---------------------------------------------------------------------------
-- XPC and login: the users the code logs in with by name.
--   adm                  XpcCLI, XpcSpeedTestServlet; the user to log in with
--   administrator        the administration logins (norbelio.admin, evnoria.admin)
--   itasmInternal        TtConfig.getInternalLoginName()/getInternalLoginPassword(),
--                        the internal login of background jobs
--   temporaryCustomerLogin  MenuStartServlet's temporary login (jumpTo=serviceCallEdit)
-- Passwords are stored plain (conf/auth.conf does not set encryptPasswords).
-- User codes compare without case (MariaDB collation): LoginServlet lower-cases them.
-- ---------------------------------------------------------------------------

INSERT INTO sys_user_master (company_no, user_code, fullname, user_type, password, administrator, system, language, initial_menu, temporary_login) VALUES
	(1, 'adm', 'Administrator', 'E', 'demosystem', 'Y', 'N', 'EN', 'mainMenu', 'N'),
	(1, 'administrator', 'System administrator', 'E', 'administrator', 'Y', 'Y', 'EN', 'mainMenu', 'N'),
	(1, 'itasmInternal', 'Internal jobs', 'E', 'INTERNAL_PASSWORD_PLACEHOLDER', 'Y', 'Y', 'EN', 'mainMenu', 'N'),
	(1, 'temporaryCustomerLogin', 'Temporary customer', 'C', 'temporaryCustomerLogin', 'N', 'Y', 'EN', 'mainMenu', 'Y');

INSERT INTO sys_roles (company_no, role_code, name) VALUES
	(1, 'admin', 'Administration');

INSERT INTO sys_user_roles (user_code, role_code) VALUES
	('adm', 'admin'),
	('administrator', 'admin');

-- ---------------------------------------------------------------------------
-- Repository configuration: the company the seeded users belong to.
-- ---------------------------------------------------------------------------

INSERT INTO co_company (company_no, company_name, dflt_language) VALUES
	(1, 'Demo company', 'EN');
