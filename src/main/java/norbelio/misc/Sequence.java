package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class can be used to generate the next number in a sequence for controlled
 * numbers.
 * 
 * Controlled numbers are stored in the co_page_numbers table, keyed on company,
 * building and department.
 * 
 */
public class Sequence
{
	/**
	 * Shared lock object for sequence generation.
	 */
	static Integer synchroniseOnThis = new Integer(0);

	/**
	 * Get the next number in a sequential series.
	 * 
	 * @param req
	 * @param res
	 * @param type The code taken from field co_page_numbers.page_control_type.
	 * @return The new number, made of the prefix, zero padding and the number.
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 * 
	 * @see #nextNumber(XpcSecurity, String)
	 */
	public static String nextNumber(HttpServletRequest req, HttpServletResponse res, String type)
		throws ServletException, IOException, EvnoriaException
	{
	
		/**
		 * info taken from the security environment
		 */
		String	companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
		// This variant always looks up the company-wide row, with building and department fixed at
		// "0".
		String	buildingNo = "0";
		String	departmentNo = "0";
		
		/**
		 * this is for the co_page_numbers fetch statement
		 */
		String sql;
		
		/**
		 * data taken from the co_page_numbers table
		 */
		String		prefix;
		long			nextNum;
		int			len;
		
		/**
		 * database stuff
		 */
		DatabaseContext	context = null;
		Connection		con = null;
	
		try {
			/*
			 * Generate the SQL to get the number from the database
			 */
			sql = "select co_page_numbers_link, page_prefix, next_page_no, page_no_length"
					+ " from co_page_numbers"
					+ " where company_no=?"
					+ " and building_no=?"
					+ " and department_no=?"
					+ " and page_control_type=?";
			
			/*
			 * Get the database connection.
			 */
			XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			// The connection comes from the caller's session, as does the company number.
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
	
			/*
			 * Get the next number
			 */
			synchronized (synchroniseOnThis) {
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, companyNo);
			s.setString(2, buildingNo);
			s.setString(3, departmentNo);
			s.setString(4, type);
			ResultSet rs = s.executeQuery();
			// A sequence row must already exist; rows are never created here, so a missing one is
			// reported as an error.
			if (!rs.next()) {
				/*
				 * This record should have already been initialised.
				 * If it isn't, report the error.
				 * 
				 * Nothing we can do at this point.
				 */
				throw new EvnoriaException("Sequence.nextNumber: No co_page_numbers record for company_no=" + companyNo
						+ " and building_no=" + buildingNo
						+ " and department_no=" + departmentNo
						+ " and page_control_type='" + type + "'"
						);
			}
			// Columns are read in the order of the select list; column 1 (the link) is skipped by
			// bumping the index before use.
			int col = 1;
			col++;	// co_page_numbers_link
			prefix = rs.getString(col++);
			// A null prefix is treated as empty so that the padding and concatenation below still
			// work.
			if (prefix == null) { prefix = ""; }
			nextNum = rs.getLong(col++);
			len = rs.getInt(col++);
			rs.close();
			s.close();
			
			/*
			 * Update the database record with the next number
			 */
			sql = "update co_page_numbers"
					+ " set next_page_no=?"
					+ " where company_no=?"
					+ " and building_no=?"
					+ " and department_no=?"
					+ " and page_control_type=?";
			PreparedStatement ps = con.prepareStatement(sql);
			col = 1;
			// The value read is the one returned and nextNum + 1 is stored, so next_page_no always
			// holds the number the following call will hand out.
			ps.setLong(col++, nextNum + 1);
			ps.setString(col++, companyNo);
			ps.setString(col++, buildingNo);
			ps.setString(col++, departmentNo);
			ps.setString(col++, type);
			int num= ps.executeUpdate();
			// No row changed means the counter was not advanced, so the number read is not
			// returned.
			if (num < 1) {
				throw new XpcException("Sequence.nextNumber: Could not update co_page_numbers for type '" + type + "'");
				}
			ps.close();
			}
		}
		catch(SQLException e) {
			throw new XpcException("Sequence.nextNumber: Error accessing co_page_numbers records: " + e);
		}
		finally {
			// The connection goes back to its context on every path, including the thrown
			// exceptions above.
			if (con != null) { context.releaseConnection(con); }
		}

		/*
		 * Build the next controlled number by concatenating prefix and number.
		 * This might involve prefixing numbers with zero.
		 */
		String numStr = Long.toString(nextNum);
		int		 numLen = numStr.length();
		String newNumber = prefix;
		// len is the total width, prefix included; zeros go between prefix and number. Example:
		// prefix "INV", len 8, nextNum 42 gives "INV00042". If len is 0 or smaller than the
		// result, nothing is padded and nothing is truncated.
		if (len > 0) {
			while (newNumber.length() + numLen < len) {
				newNumber = newNumber + "0";
			}
		}
		newNumber = newNumber + numStr;
		return newNumber;
	}

	/**
	 * Get a controlled number from the database.
	 * 
	 * @param securityDetails
	 * @param type
	 * @return The new number.
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static String nextNumber(XpcSecurity securityDetails, String type)
			throws ServletException, IOException, EvnoriaException {
		// The company, building and department all default to "0", the same value used below for
		// blank keys.
		return nextNumber(securityDetails, type, "0", "0", "0");
	}	
		
			
	public static String nextNumber(XpcSecurity securityDetails, String type, String companyNo,
			String buildingNo, String departmentNo)
			throws EvnoriaException, XpcException {

		// Null or empty keys become "0", matching the default rows keyed on zero.
		if (companyNo == null || companyNo.equals("")) { companyNo = "0"; }
		if (buildingNo == null || buildingNo.equals("")) { buildingNo = "0"; }
		if (departmentNo == null || departmentNo.equals("")) { departmentNo = "0"; }
		
		/*
		 * this is for the co_page_numbers fetch statement
		 */
		String sql;
		
		/*
		 * data taken from the co_page_numbers table
		 */
		String		prefix;
		long		nextNum;
		int			len;
		
		/*
		 * database stuff
		 */
		DatabaseContext	context = null;
		Connection		con = null;
	
		try {
			/*
			 * Generate the SQL to get the number from the database
			 */
			sql = "select co_page_numbers_link, page_prefix, next_page_no, page_no_length"
					+ " from co_page_numbers"
					+ " where company_no=?"
					+ " and building_no=?"
					+ " and department_no=?"
					+ " and page_control_type=?";
			
			/*
			 * Get the database connection.
			 */
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
	
			/*
			 * Get the next number
			 */
			synchronized (synchroniseOnThis) {
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, companyNo);
			s.setString(2, buildingNo);
			s.setString(3, departmentNo);
			s.setString(4, type);
			ResultSet rs = s.executeQuery();
			if (!rs.next()) {
				/*
				 * This record should have already been initialised.
				 * If it isn't, report the error.
				 */
				throw new EvnoriaException("Sequence.nextNumber: No co_page_numbers record for company_no=" + companyNo
						+ " and building_no=" + buildingNo
						+ " and department_no=" + departmentNo
						+ " and page_control_type='" + type + "'"
						);
			}
			int col = 1;
			col++;	// co_page_numbers_link
			prefix = rs.getString(col++);
			// The prefix is read here so that the padding below has a non-null string to build on.
			if (prefix == null) { prefix = ""; } // treat a missing prefix as empty
			nextNum = rs.getLong(col++);
			len = rs.getInt(col++);
			rs.close();
			s.close();
			
			/*
			 * Update the database record with the next number
			 */
			sql = "update co_page_numbers"
					+ " set next_page_no=?"
					+ " where company_no=?"
					+ " and building_no=?"
					+ " and department_no=?"
					+ " and page_control_type=?";
			PreparedStatement ps = con.prepareStatement(sql);
			col = 1;
			// The stored counter moves one past the number returned by this call.
			ps.setLong(col++, nextNum + 1);
			ps.setString(col++, companyNo);
			ps.setString(col++, buildingNo);
			ps.setString(col++, departmentNo);
			ps.setString(col++, type);
			int num= ps.executeUpdate();
			if (num < 1) {
				throw new XpcException("Sequence.nextNumber: Could not update co_page_numbers for type '" + type + "'");
				}
			ps.close();
			}
		}
		catch(SQLException e) {
			throw new XpcException("Sequence.nextNumber: Error accessing co_page_numbers records: " + e);
		}
		finally {
			if (con != null) { context.releaseConnection(con); }
		}

		/*
		 * Build the next controlled number by concatenating prefix and number.
		 * This might involve prefixing numbers with zero.
		 */
		String numStr = Long.toString(nextNum);
		int		 numLen = numStr.length();
		String newNumber = prefix;
		// Example: prefix "A", len 5, nextNum 7 gives "A0007"; a number already as long as len is
		// appended unchanged.
		if (len > 0) {
			while (newNumber.length() + numLen < len) {
				newNumber = newNumber + "0";
			}
		}
		newNumber = newNumber + numStr;
		return newNumber;
	}
}
