package norbelio.database;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.SelectPlugginTable;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;
import norbelio.xpc.GenericSelectPluggin;

/**
 * The "select" of a view entity (scope.V.name, DefineXpcOperationsForViews): the same select as
 * a table entity's, run on the database view or table named by the view entity's &lt;tableName&gt;
 * (DDEntity.getTableName() answers only for table entities), or else on the table of the one
 * table entity the view joins.
 */
public class GenericViewSelectPluggin extends GenericSelectPluggin {

	private String viewTable = null;

	@Override
	public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException {
		try {
			// The root element's name is the full entity name, scope.V.name.
			String fullEntityName = inputData.getRootElement().getNodeName();
			DDEntity entity = NorbeLio.findEntity(DDEntity.getScopeTypeFromNewId(fullEntityName),
					DDEntity.getScopeFromNewId(fullEntityName), DDEntity.getNameFromNewId(fullEntityName));
			if (entity != null) {
				viewTable = entity.getProperty(DDEntity.PROPERTY_TABLE_NAME);
				// An empty <tableName> falls back to the table of the joined table entity.
				if (viewTable.equals("") && entity.getDatabaseEntity() != null) {
					viewTable = entity.getDatabaseEntity().getTableName();
				}
			}
		} catch (EvnoriaException e) {
			throw new XpcException("Error initialising view definition from repository: " + e);
		}
		// viewTable is set first, so it is ready for any mapTable call made from the superclass.
		super.initialize(securityDetails, inputData);
	}

	/**
	 * The view's own table in place of the empty table name of a view entity.
	 */
	@Override
	public SelectPlugginTable mapTable(String table, String alias, String entity) throws XpcException {
		// Only a null or empty table is replaced. Named tables pass through, and so does every
		// table when the entity was not found.
		if ((table == null || table.equals("")) && viewTable != null) {
			table = viewTable;
		}
		return super.mapTable(table, alias, entity);
	}
}
