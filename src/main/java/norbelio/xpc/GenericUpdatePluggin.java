package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.sql.UpdatePluggin;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

////////////////////////////////////////////////////////////////////////////////
public class GenericUpdatePluggin extends UpdatePluggin
///////////////////////////////////////////////////////
{
    //////////////////////////////////////////////////////////////////////////////
    // Static variables
    //////////////////////////////////////////////////////////////////////////////
    static Logger logger = LoggerFactory.getLogger(GenericUpdatePluggin.class);

    //////////////////////////////////////////////////////////////////////////////
    // Public interfaces
    //////////////////////////////////////////////////////////////////////////////
    public DatabaseContext getContext(XpcSecurity securityDetails)
    	throws XpcException
    {
        return MiscInternal.getContextFromSecurity(securityDetails);
    }

    /**
     * Builds the table mapping from the repository definition of the entity named by the root
     * element. The entity must exist and must map to a non-empty table name.
     */
    public void initialize(XpcSecurity securityDetails, XData inputData) throws XpcException {
    	try {
        	// The element will be something like <main:app1-dept>, where 'app1'
        	// indicates the application namespace, and 'dept' is the entity name.
    		Element root = inputData.getRootElement();
    		String fullEntityName = root.getNodeName();
    		
    		// Parse the name (strip off the qualifier) to get the scope, scope type, and entity name
            String scope = DDEntity.getScopeFromNewId(fullEntityName);
            String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
        	String entityName = DDEntity.getNameFromNewId(fullEntityName);
        	
        	// Get a handler to the entity in the NorbeLio repository.
    		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
    		if (entity == null) {
    			throw new XpcException("Unknown entity '" + entityName + "'");
    		}
    		String tableName = entity.getTableName();
    		if (tableName == null || tableName.equals("")) {
    			throw new XpcException("Entity '" + entity.getId() + "' does not map onto a database table");
    		}

    		// Map the entity and its table
            mapEntity(fullEntityName, entityName);
            mapTable(tableName);
    		
    		// Map all the attributes
    		Enumeration<DDAttribute> enumx = entity.getAttributes();
    		while (enumx.hasMoreElements()) {
    			DDAttribute attrib = enumx.nextElement();
    			
    			// The name of the attribute (name attribute of element), as used in the
    			// XML SelectDatasource commands.
    			String attribName = attrib.getName();
    			
    			// The column type and the name of the SQL column containing this attribute's data.
		  		String fieldType = attrib.g_ColumnType().toUpperCase();
    			String columnName = attrib.g_DatabaseColumn();
    			boolean primaryKey = attrib.g_PrimaryKey();
    			boolean uniqueKey = attrib.g_UniqueKey();
    			boolean multiLanguage = attrib.g_MultiLanguage();
    			// Primary-key columns never get an alternate-language column.
    			if (primaryKey)
    				multiLanguage = false;

    			// Map the column type to the NorbeLio field type code
		  		int type = 1;
		  		if (fieldType.equals("VARCHAR")) {
		  			type = 1;
		  		} else if (fieldType.equals("INTEGER")) {
		  			type = 2;
		  		} else if (fieldType.equals("DOUBLE")) {
		  			type = 3;
		  		} else if (fieldType.equals("TIMESTAMP")) {
		  			type = 4;
		  		} else if (fieldType.equals("DATETIME")) {
		  			type = 9;
		  		} else if (fieldType.equals("DATE")) {
		  			type = 5;
		  		} else if (fieldType.equals("TIME")) {
		  			type = 6;
		  		} else if (fieldType.equals("CHARACTER")) {
		  			type = 7;
		  		} else if (fieldType.equals("LONG")) {
		  			type = 8;
		  		} else if (fieldType.equals("IDENTITY")) {
		  			type = 10;
		  		}
    				
    			// Map the attribute to the appropriate table column
    			mapColumn(columnName, attribName, attribName, primaryKey, uniqueKey, type);

    			// If this is a multiLanguage column, map the additional column
    			// holding the AltLang version of this field.
    			if (multiLanguage) {
    				// Only text-like types get the extra column, so a multi-language INTEGER
    				// attribute maps just its main column. For example, column DESCR with
    				// attribute descr adds DESCR_ALT_LANG as descrAltLang, with the same type code
    				// and never as a key.
    				if (fieldType.equals("VARCHAR") || fieldType.equals("TEXT") ||
    				    		fieldType.equals("LONGTEXT") ||
    				    		fieldType.equals("CHARACTER")) {
    					String altColumnName = columnName + "_ALT_LANG";
    					String altAttribName = attribName + "AltLang";
    					mapColumn(altColumnName, altAttribName, altAttribName, false, false, type);
    				}
    			}
    		}
    	} catch (Exception ex) {
        	// Any failure, including the XpcExceptions above, is rethrown with this prefix and the
        	// original exception's text.
        	throw new XpcException("Error initialising table definition from repository: " + ex);
        }
    }

    /**
     * Resolves the entity the same way initialize does. Descriptions are flushed only when the
     * entity has caching enabled; otherwise nothing happens after the update.
     */
    public void runAfterUpdate(XData inputData) throws EvnoriaException
    {
    	// Update the cache
    	Element root = inputData.getRootElement();
		String fullEntityName = root.getNodeName();		
		
		// Parse the name (strip off the qualifier) to get the entity name
        String scope = DDEntity.getScopeFromNewId(fullEntityName);
        String scopeType = DDEntity.getScopeTypeFromNewId(fullEntityName);
    	String entityName = DDEntity.getNameFromNewId(fullEntityName);
    	
    	// Get a handler to the entity in the repository.
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if (entity == null) {
			throw new XpcException("Unknow entity '" + entityName + "'");
		}
		
		if (entity.getCache()) {
			entity.flushDescriptions();
		}
    }

}
