package norbelio.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tests' database: init() drops and recreates the database ttsvr_test (system property
 * test.db) on 127.0.0.1:3306 as root with no password, from sql/schema.sql, the other
 * sql/*.sql files (alphabetical) and sql/seed.sql last, once per JVM. It also creates the
 * tests' top layer directory target/test-site.
 */
public class TestDb {

	public static final String HOST_URL = "jdbc:mariadb://127.0.0.1:3306/";
	public static final String USER = "root";
	public static final String PASSWORD = "";

	private static boolean done = false;

	/** The database's name. */
	public static String name() {
		return System.getProperty("test.db", "ttsvr_test");
	}

	/** Create the database once per JVM; later calls do nothing. */
	public static synchronized void init() throws Exception {
		// Made on every call, before the once-per-JVM check.
		new File("target/test-site").mkdirs();
		if (done) {
			return;
		}
		Connection con = DriverManager.getConnection(HOST_URL, USER, PASSWORD);
		try {
			Statement s = con.createStatement();
			// The name goes into the SQL between backquotes, since an identifier cannot be a bound
			// parameter.
			s.execute("drop database if exists `" + name() + "`");
			s.execute("create database `" + name() + "`");
			s.close();
		} finally {
			con.close();
		}
		con = connect();
		try {
			for (File file : sqlFiles()) {
				run(con, file);
			}
		} finally {
			con.close();
		}
		// Set only after every file ran; if one fails, the next init() drops and rebuilds the
		// database again.
		done = true;
	}

	/** A new connection to the tests' database. */
	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(HOST_URL + name(), USER, PASSWORD);
	}

	private static List<File> sqlFiles() {
		List<File> files = new ArrayList<File>();
		files.add(new File("sql/schema.sql"));
		File[] others = new File("sql").listFiles();
		Arrays.sort(others);
		for (File f : others) {
			String n = f.getName();
			// schema.sql and seed.sql are left out here because they are added first and last.
			if (n.endsWith(".sql") && !n.equals("schema.sql") && !n.equals("seed.sql")) {
				files.add(f);
			}
		}
		files.add(new File("sql/seed.sql"));
		return files;
	}

	/**
	 * Run the statements of a file: "--" comment lines dropped, statements split at a ";" that
	 * ends a line.
	 */
	private static void run(Connection con, File file) throws Exception {
		StringBuilder sql = new StringBuilder();
		Statement s = con.createStatement();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				// A "--" line is dropped even inside a statement. A ";" not at the end of a line
				// doesn't split, so "a; b" on one line is sent as one statement.
				if (line.trim().startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					execute(s, file, sql.toString());
					sql.setLength(0);
				}
			}
			// A last statement without a closing ";" still runs.
			if (sql.toString().trim().length() > 0) {
				execute(s, file, sql.toString());
			}
		} finally {
			s.close();
		}
	}

	private static void execute(Statement s, File file, String sql) throws SQLException {
		String stmt = sql.trim();
		if (stmt.endsWith(";")) {
			stmt = stmt.substring(0, stmt.length() - 1);
		}
		if (stmt.length() == 0) {
			return;
		}
		try {
			s.execute(stmt);
		} catch (SQLException e) {
			// The message names the file and the statement that failed.
			throw new SQLException(file + ": " + e.getMessage() + "\n" + stmt, e);
		}
	}
}
