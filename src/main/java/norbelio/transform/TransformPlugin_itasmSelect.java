package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * The processing of a /phinza/transform definition document that
 * includes an &lt;itasmSelect&gt; tag.
 * 
 */
public class TransformPlugin_itasmSelect implements TransformPlugin {

	/**
	 * Builds a select over the entity's table from the listed <attribute> names, or every
	 * attribute when none are listed, and puts every row into outputs[0]. Column order in the
	 * output follows attributeNames, which matches the select list position by position.
	 */
	public String transform(XNodes def,TransformParams files)
	throws TransformException {
		Connection cnn;

		String name,value;
		XNodes attribs;
		int row,col;
		try {
			// Get the context information. This is requried to get the db connection.
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", norbelio.misc.TtConfig.getInternalLoginName(), norbelio.misc.TtConfig.getInternalLoginPassword());
			Context context = MiscInternal.getContextFromSecurity(securityDetails);
			if (context == null) {
				throw new TransformException("Error: could not get database context");
			}
			cnn = context.getConnection();
			
			// Find the entity definition for this entity name
			String entityName = def.getText("./entity");
			// The entity is looked up as phinza.D.<name>; the result is used
			// without a null check, so an unknown entity name fails on the next line.
			DDEntity entity = NorbeLio.findEntity("D", "phinza", entityName);
			String table = entity.getTableName();
			String sql = "select ";
			attribs = def.getNodes("./attribute");
			boolean haveColumn = false;
			Vector<String> attributeNames = new Vector<String>();
			String sep = "";
			while (attribs.next()) {
				name = attribs.getText(".");
				attributeNames.add(name);
				DDAttribute attrib2 = entity.findAttribute(name);
				String col2 = attrib2.g_DatabaseColumn();
				sql += sep + col2;
				haveColumn = true;
				sep = ", ";
			}
			// Only when no <attribute> was given does the select fall back to all attributes, so
			// attributeNames and the select list still line up one to one.
			if (!haveColumn) {
				// There were no columns specified so include all columns
				Enumeration attributeEnum = entity.getAttributes();
				sep = "";
				while (attributeEnum.hasMoreElements()) {
					DDAttribute attrib2 = (DDAttribute) attributeEnum.nextElement();
					attributeNames.add(attrib2.getName());
					String col2 = attrib2.g_DatabaseColumn();
					sql += sep + col2;
					haveColumn = true;
					sep = ", ";
				}
			}
			sql += " from " + table;
			// Keeps the statement valid if conditions are later appended with " and ...".
			sql += " where 1 = 1"; // In case there is no where clause...
			
			// Execute the SQL query
			Statement stm = cnn.createStatement();
			ResultSet rs = stm.executeQuery(sql);
			
			// Get the results and copy them into a TransformData object.
			int numAttributes = attributeNames.size();
			TransformData newData = new TransformData(attributeNames);
			row = 0;
			while (rs.next()) {
				for (col = 0; col < numAttributes; col++) {
					// JDBC columns are 1-based while TransformData columns are 0-based, so column
					// 0 of the output reads result column 1.
					value = rs.getString(col + 1);
					newData.setValue(row, col, value);
				}
				row++;
			}
			rs.close();
			stm.close();
			
			// That's all. Save the transformed data in the outputs.
			files.outputs[0] = newData;
			return "done";
		} catch (EvnoriaException e) {
			throw new TransformException("dbSelect error: " + e);
		} catch (SQLException e) {
			throw new TransformException("dbSelect error: " + e);
		}
	}
}
