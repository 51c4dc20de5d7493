package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.DeletePluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public class GenericDeletePluggin extends DeletePluggin
{

	public GenericDeletePluggin()
	{
	}
	
	public DatabaseContext getContext(XpcSecurity securityDetails)
		throws XpcException
	{
		return MiscInternal.getContextFromSecurity(securityDetails);
	}
	
	/**
	 * Initialise the configuration.
	 * 
	 * @param securityDetails	The users security details (e.g. to get the security context)
	 * @param inputData			The data supplied as input.
	 */
	public void initialize(XpcSecurity securityDetails, XData inputData)
		throws XpcException
	{
		try
		{
			// Determine the name of the table we are dealing with
			Element root = inputData.getRootElement();
			String fullEntityName = root.getNodeName();
			String scope = DDEntity.getScopeFromNewId(fullEntityName);
			String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
			// The root element name carries the scope, scope type and entity name that DDEntity
			// parses.
			String entityName = DDEntity.getNameFromNewId(fullEntityName);
			
			// Figure out what kind of entity it is
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
	
			// Determine the table name
			String tableName = entity.getTableName();
			
			// Map the entity name (entire trees with this entity will be deleted, so we map it to an empty string)
			mapEntity(fullEntityName, "");
			
			// Map the table name
			mapTable(tableName);
			
			// Map each attribute to a database column
			for (Enumeration<DDAttribute> e=entity.getAttributes(); e.hasMoreElements(); )
			{
				DDAttribute attrib = e.nextElement();
				
				// Extract details of the attribute
				String attribName = attrib.getName();
				String fieldType = attrib.g_ColumnType().toUpperCase();
				String columnName = attrib.g_DatabaseColumn();
				boolean primaryKey = attrib.g_PrimaryKey();
				boolean multiLanguage = attrib.g_MultiLanguage();
				
				// A primary key can't support multi-language strings
				if (primaryKey) {
					// Primary keys never get an _ALT_LANG twin column.
					multiLanguage = false;
				}
				
				// Translate the type to an integer
				int type = 1;
				// Unlisted types, including TEXT and LONGTEXT, fall back to 1. These codes must
				// match the ones the select plugin uses.
				if (fieldType.equals("VARCHAR")) type = 1;
				if (fieldType.equals("INTEGER")) type = 2;
				else if (fieldType.equals("DOUBLE")) type = 3;
				else if (fieldType.equals("TIMESTAMP")) type = 4;
				else if (fieldType.equals("DATE")) type = 5;
				else if (fieldType.equals("TIME")) type = 6;
				else if (fieldType.equals("CHARACTER")) type = 7;
				else if (fieldType.equals("LONG")) type = 8;
				
				// Map the column
				mapColumn(columnName, attribName, attribName, primaryKey, true, type);
				
				// Map the multi-language variant column
				if (multiLanguage && (fieldType.equals("VARCHAR") || fieldType.equals("TEXT") || fieldType.equals("LONGTEXT") || fieldType.equals("CHARACTER")))
				{
					// For example, column NAME with attribute name gets NAME_ALT_LANG and
					// nameAltLang.
					String altColumnName = columnName+"_ALT_LANG";
					String altAttribName = attribName+"AltLang";
					mapColumn(altColumnName, altAttribName, altAttribName, false, true, type);
				}
			}
			
		}
		catch (Exception e)
		{
			// Any failure, including a missing entity, becomes an XpcException that carries only
			// the message text.
			throw new XpcException("Error initialising table definition from repository: "+e);
		}
	}
	
}
