/*
 * Does the same lookup for view entities: type names "<scope>.V.<entity>" resolve to XpcObject
 * definitions whose only method is select, served by a view select handler. setParams must run
 * first to set the scope and prefix; without it getEntityType throws. getEntityTypes lists
 * nothing.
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

public final class DefineXpcOperationsForViews
implements DynamicEntityTypeSpecifier
{
	private String scope = null;
	private String prefix = null;
	
	
	public XpcObject getEntityType(String type)
	throws EvnoriaException
	{
		if (scope==null || scope.equals(""))
			throw new EvnoriaException(this.getClass().getName()+": Xpc definition wrong for <entityTypeSpecifier>: missing <params>"); 
			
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
		DDEntity entity = NorbeLio.findEntity("V", scope, entityType);
		if (entity == null) {
			return null;
		}
		
		// Build the XPCobject
		XpcObject entityObject = new XpcObject();
		entityObject.setType(type);
		entityObject.setDescription(entity.getLongName());
		entityObject.addMethod("select", "norbelio.database.GenericViewSelectPluggin");

		return entityObject;
	}
	
	public Enumeration<XpcObject> getEntityTypes()
	throws XpcException
	{
		Vector<XpcObject> v = new Vector<XpcObject>();
        return v.elements();
	}
	
	/**
	 * Set the parameters for the object.
	 */
	public void setParams(String params) {
        scope = params.trim();
		prefix = scope + "." + "V" + ".";
	}
}
