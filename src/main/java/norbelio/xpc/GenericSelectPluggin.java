package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.SelectPluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public class GenericSelectPluggin extends SelectPluggin
{
	public GenericSelectPluggin()
	{
	}
	
	public DatabaseContext getContext(XpcSecurity securityDetails)
		throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

	
	public void initialize(XpcSecurity securityDetails, XData inputData)
		throws XpcException
	{
		try
		{
			// Determine if we are just going to get the description.
			String method = inputData.getRootElement().getAttribute("method");
			// "description" requests map only the key, description, session and ttPseudoDelete
			// columns. This keeps the query narrow.
			boolean descriptionOnly = (method!=null && method.equals("description"));
			
			// Determine the name of the table we are dealing with
			Element root = inputData.getRootElement();
			String fullEntityName = root.getNodeName();
			String scope = DDEntity.getScopeFromNewId(fullEntityName);
			String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
			String entityName = DDEntity.getNameFromNewId(fullEntityName);
			
			// Figure out what kind of entity it is
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			// The entity is checked explicitly here, so the error names the entity and not a
			// NullPointerException.
			if (entity == null) {
				throw new EvnoriaException("Unknown entity: "+fullEntityName);
			}
				
			// Determine the table name
			String tableName = entity.getTableName();
			
			// Map the entity name
			mapEntity(fullEntityName);
			
			// Determine the level of the entity, in case there are children
			addLevel(entityName);
			
			// Map the table name
			mapTable(tableName, entityName, null);
			
			// Map each attribute to a database column
			for (Enumeration<DDAttribute> e=entity.getAttributes(); e.hasMoreElements(); )
			{
				DDAttribute attrib = e.nextElement();
				
				// Is the attribute's value set from a session variable (set-value mode "E")?
				boolean isSessionVar = attrib.g_SetValueMode().equals("E");
				
				// If we are just constructing the description, we only need certain attributes
				if (descriptionOnly) {
					// ttPseudoDelete is kept even for descriptions, presumably so deleted rows can
					// still be filtered.
					if (!isSessionVar && !attrib.g_UniqueKey() && !attrib.g_PrimaryKey() && !attrib.g_IsDescription() && !attrib.getName().equals("ttPseudoDelete")) {
						continue;
					}
				}
				
				// Extract details of the attribute
				String attribName = attrib.getName();
				String fieldType = attrib.g_ColumnType().toUpperCase();
				String columnName = attrib.g_DatabaseColumn();
				boolean primaryKey = attrib.g_PrimaryKey();
				boolean multiLanguage = attrib.g_MultiLanguage();
				
				// A primary key can't support multi-language strings
				if (primaryKey) {
					multiLanguage = false;
				}
				
				// Translate the type to an integer
				int type = 1;
				// Unlisted types default to 1. IDENTITY shares code 2 with INTEGER, and DATETIME
				// gets 9, unlike TIMESTAMP.
				if (fieldType.equals("VARCHAR")) type = 1;
				if (fieldType.equals("INTEGER")) type = 2;
				else if (fieldType.equals("DOUBLE")) type = 3;
				else if (fieldType.equals("TIMESTAMP")) type = 4;
				else if (fieldType.equals("DATETIME")) type = 9;
				else if (fieldType.equals("DATE")) type = 5;
				else if (fieldType.equals("TIME")) type = 6;
				else if (fieldType.equals("CHARACTER")) type = 7;
				else if (fieldType.equals("LONG")) type = 8;
				else if (fieldType.equals("TEXT")) type = 11;
				else if (fieldType.equals("LONGTEXT")) type = 12;
				else if (fieldType.equals("IDENTITY")) type = 2;	// Treated as an integer
				
				// Map the column
				mapColumn(columnName, attribName, attribName, primaryKey, true, type);
				
				// Map the multi-language variant column
				if (multiLanguage && (fieldType.equals("VARCHAR") || fieldType.equals("TEXT") || fieldType.equals("LONGTEXT") || fieldType.equals("CHARACTER")))
				{
					String altColumnName = columnName+"_ALT_LANG";
					String altAttribName = attribName+"AltLang";
					mapColumn(altColumnName, altAttribName, altAttribName, false, true, type);
				}
			}
			
			// Map any computed columns
			XNodes computedFields = inputData.getNodes("/*/computedField");
			computedFields.first();
			while (computedFields.next())
			{
				// Extract details from this computed field specifier
				Node currentNode = computedFields.getCurrentNode();
				Element elem = (Element)currentNode;
				String attributeName = elem.getAttribute("attributeName");
				String returnType = elem.getAttribute("returnType");
				
				// Any returnType other than "integer" or "double", including a missing one, maps
				// to type 1.
				int type;
				if (returnType.equals("integer")) {
					type = 2;
				} else if (returnType.equals("double")) {
					type = 3;
				} else {
					type = 1;
				}
				
				XData newField = new XData(currentNode);
				mapColumn(attributeName, false, newField, type);
			}
			
		}
		catch (Exception e)
		{
			XpcException exception = new XpcException("Error initialising table definition from repository: "+e);
			// The original stack trace is copied so the wrapped error still points at the real
			// failure.
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
		
	}
}
