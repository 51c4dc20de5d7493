package norbelio.misc;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Names one attribute by scope, entity type, entity name and attribute name. Its definition is
 * looked up each time it is needed, not kept.
 */
public class RAttrib {
	private String scope;
	private EntityType type;
	private String entityName;
	private String attribName;

	/**
	 * Get a specific attribute of an entity.
	 * 
	 * @param entity
	 * @param attribName
	 */
	public RAttrib(REntity entity, String attribName)
	{
		// Only the entity's identifying values are copied.
		this.scope = entity.getScope();
		this.type = entity.getType();
		this.entityName = entity.getName();
		this.attribName = attribName;
	}

	public RAttrib(String scope, EntityType type, String entityName, String attribName)
	{
		this.scope = scope;
		this.type = type;
		this.entityName = entityName;
		this.attribName = attribName;
	}

	public String getEntityName() {
		return entityName;
	}
	
	public String getAttributeName() {
		// Same value as getName.
		return getName();
	}

	public String getName() {
		return attribName;
	}

	public String getScope()
		{ return this.scope; }

	public EntityType getType()
		{ return this.type; }

	// Identifier built from the entity type code, scope, entity name and attribute name.
	public String getId()
		{
		return DDAttribute.getId(type.getCode(), scope, entityName, attribName);
		}

	@Override
	public String toString()
		{ return attribName; }


	/**
	 * Access the DDAttribute object that defines this attribute.
	 * 
	 * @return
	 * @throws RepositoryException
	 */
	public DDAttribute getAttribute() throws RepositoryException
		{
		// Only a missing entity raises an exception. The attribute is returned as findAttribute
		// gives it.
		DDEntity entity = NorbeLio.findEntity(scope, type, entityName);
		if (entity == null)
			throw new RepositoryException(this.getClass().getName() + ".getEntityColumnHeading: entity is null");

		DDAttribute attribute = entity.findAttribute(attribName);
		return attribute;
		}

}
