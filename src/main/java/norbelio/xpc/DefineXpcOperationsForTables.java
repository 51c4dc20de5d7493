/*
 * Resolves dynamic XPC entity type names of the form "<scope>.D.<entity>" into XpcObject
 * definitions for database table entities. setParams must run first to set the scope and build the
 * prefix; otherwise getEntityType throws. getEntityType then strips the prefix, rejects compound
 * names, looks the entity up in the repository as kind "D", and attaches select, description,
 * update, insert, put and delete handlers. getEntityTypes returns an empty enumeration, so types
 * are found only by name lookup.
 */
package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.DynamicEntityTypeSpecifier;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcObject;

import java.util.Enumeration;
import java.util.Vector;

import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public final class DefineXpcOperationsForTables
implements DynamicEntityTypeSpecifier
{
	private String scope = null;
	private String prefix = null;
	
	
	public final XpcObject getEntityType(String type)
	throws EvnoriaException
	{
		if (scope==null || scope.equals(""))
			throw new EvnoriaException(this.getClass().getName()+": Xpc definition wrong for <entityTypeSpecifier>: missing <params>"); 
			
		// Names outside this scope and kind return null. For example, prefix "sales.D." accepts
		// "sales.D.customer" and yields the entity name "customer", while "sales.D.a.b" is
		// rejected below as compound.
		if (!type.startsWith(prefix)) {
			return null;
		}
		
		// Strip the scope and entity type from the full type
		String entityType = type.substring(prefix.length());
		
		// Make sure it isn't a compound entity
		if (entityType.indexOf(".") >= 0) {
			return null;
		}

		// Lookup the database definition
		DDEntity entity = NorbeLio.findEntity("D", scope, entityType);
		if (entity == null) {
			return null;
		}
		
		// Build the XPCobject
		XpcObject entityObject = new XpcObject();
		entityObject.setType(type);
		entityObject.setDescription(entity.getLongName());
		entityObject.addMethod("select", "norbelio.xpc.GenericSelectPluggin");
		entityObject.addMethod("description", "norbelio.xpc.GenericSelectPluggin");
		entityObject.addMethod("update", "norbelio.xpc.GenericUpdatePluggin");
		entityObject.addMethod("insert", "norbelio.xpc.GenericUpdatePluggin");
		entityObject.addMethod("put", "norbelio.xpc.GenericUpdatePluggin");
		entityObject.addMethod("delete", "norbelio.xpc.GenericDeletePluggin");

		return entityObject;
	}
	
	public final Enumeration<XpcObject> getEntityTypes()
	throws XpcException
	{
		Vector<XpcObject> v = new Vector<XpcObject>();
        return v.elements();
	}
	
	/**
	 * Set the parameters for the object.
	 */
	public void setParams(String params) {
        // Trimming happens before the prefix is built, so params " sales " give scope "sales" and
        // prefix "sales.D.".
        scope = params.trim();
		prefix = scope + "." + "D" + ".";
	}
}
