package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * Links the owning entity to another entity, found by scope type, scope and name, so its fields
 * can be inherited. Joins sort by sequence.
 */
public class DDEntityJoin implements Comparable<DDEntityJoin> {

	// The ways fields from one entity can be inherited into another
	// =============================================================
	
	// Always inherit all the fields in the source entity (whether they are editable or not)
	public static final String INHERIT_ALL		= "all";
	
	// Do not inherit any of the fields
	public static final String INHERIT_NONE		= "none";		// Do not inherit any fields
	
	// Explicitly choose which fields to inherit
	public static final String INHERIT_EXPLICIT	= "explicit";
	

	// The ways a join can be referenced in the program
	public static final String ALIAS_PRIMITIVE	= "primitive";
	public static final String ALIAS_TYPEDEF	= "typedef";
	
	// The default join if none is explicitly chosen
	public static final String DEFAULT_PARENT_ALIAS	= "Core";
	
	
	private DDEntity		entity;
	private String 			property_alias = "";
	private int 			sequence;
	private String 			property_inheritMode = "";
	private String 			property_joinScope = "";
	private String 			property_joinScopeType = "";
	private String 			property_joinEntityName = "";

	/**
	 * -1 means no version has been recorded yet. 0 means the join entity could not be found when
	 * one was recorded. Any other value is the join entity's version at that time.
	 */
	private long			entityVersion = -1;

	
	/**
	 * Read the join from an XNode structure.
	 *  
	 * @param entity
	 * @param node
	 * @param sequence
	 * @throws RepositoryException
	 */
	public DDEntityJoin(DDEntity entity, XNodes node, int sequence) throws RepositoryException {
		this.entity = entity;
		this.sequence = sequence;

		this.property_alias				= node.getText("alias");	
		this.property_inheritMode		= node.getText("inheritMode");
		this.property_joinScope			= node.getText("entityScope");	
		this.property_joinScopeType		= node.getText("entityScopeType");	
		this.property_joinEntityName	= node.getText("entityName");

		// Check the values are valid
		if (property_inheritMode == null || property_inheritMode.equals("")) {
			// A missing or empty mode becomes INHERIT_NONE. Any value other than the three
			// constants is rejected.
			property_inheritMode = INHERIT_NONE;
		} else if (property_inheritMode.equals(INHERIT_ALL) || property_inheritMode.equals(INHERIT_NONE) || property_inheritMode.equals(INHERIT_EXPLICIT)) {
			// Valid
		} else {
			throw new RepositoryException("Entity join: Invalid value for <inherit>:" + property_inheritMode);
		}
		
		// The join registers itself only after validation, so a join with an invalid mode is never
		// added to the entity.
		entity.addJoin(this);
	}

	/**
	 * Create an explicit join
	 *  
	 * @param entity
	 * @param sequence
	 * @param scopeType
	 * @param scope
	 * @param name
	 * @param alias
	 * @param inheritMode
	 */
	public DDEntityJoin(DDEntity entity, int sequence, String scopeType, String scope, String name, String alias, String inheritMode) {
		this.entity = entity;
		this.sequence = sequence;

		this.property_joinScopeType = scopeType;	
		this.property_joinScope = scope;	
		this.property_joinEntityName = name;
		this.property_alias = alias;
		// Unlike the XML constructor, this one stores inheritMode exactly as given, with no
		// defaulting.
		this.property_inheritMode = inheritMode;
		
		entity.addJoin(this);
	}
	
	/**
	 * Return the entity to be included in the join.
	 * We guard in case DDEntity is unable to load the entity from file,
	 * in which case null is returned.
	 */
	public DDEntity getJoinEntity() {
		try {
			// The join entity is looked up relative to the layer of the owning entity.
			String belowLayer = entity.getLayer().getName();
			return NorbeLio.findEntity(property_joinScopeType, property_joinScope, property_joinEntityName, belowLayer);
		} catch (RepositoryException e) {
			return null;
		}
	}

	/**
	 * Return the alias of the join, so it can be referenced easily in the program.
	 * 
	 * @return
	 */
	public String getAlias() {
		return this.property_alias;
	}


	public int getSequence() {
		return sequence;
	}
	
	
	public String getInheritMode() {
		return property_inheritMode;
	}

	/**
	 * Return a descriptive string for this join.
	 * This is not editable by the user, but should give him
	 * a reasonable idea of what the join is about.
	 *  
	 * @return 
	 */
	public String toString() {
		return "entityJoin[" + property_alias + ", " + entity.getName() + "->" + DDEntity.getNewId(property_joinScopeType, property_joinScope, property_joinEntityName) + "]";
	}


	/**
	 * Compare this join against another join for ordering.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(DDEntityJoin ej) {
		// Gives ascending order by sequence, e.g. 2 against 5 gives -3.
		return sequence - ej.sequence;
	}


	/**
	 * Check to see if the proxy attributes need to be re-created.
	 * This is the case if they were never created, or if the
	 * target entity has a different version than when they were.
	 */
	protected boolean needToCreateProxyAttributes() {
		// Nothing has been recorded yet, so the proxy attributes are always needed.
		if (entityVersion < 0) {
			return true;
		}
		
		// Get the version of the entity
		try {
			DDEntity join = NorbeLio.findEntity(property_joinScopeType, property_joinScope, property_joinEntityName, entity.getLayer().getName());
			if (join == null) {
				// A join entity that cannot be found does not trigger re-creation.
				return false;
			}
			if (join.getVersion() != entityVersion) {
				// The entity the join refers to has changed
				return true;
			}
		} catch (RepositoryException e) {
			// Failed to get the join (presumably deleted)
			return false;
		}
		return false;
	}
	

	/**
	 * Record the version of the join entity whose fields are proxied.
	 * 
	 * @throws RepositoryException
	 */
	protected void createProxyAttributes() throws RepositoryException {
	
		
		// Determine which fields are proxied
		if (property_inheritMode.equals(INHERIT_ALL) || property_inheritMode.equals(INHERIT_EXPLICIT)) {

			// Insist on re-reading the join entity, in case it has been updated
			DDEntity join = getJoinEntity();
			// With INHERIT_NONE nothing is recorded, so entityVersion stays -1 and
			// needToCreateProxyAttributes keeps returning true.
			if (join == null) {
				entityVersion = 0;
				return;
			}
			entityVersion = join.getVersion();
		}
	}


	// ==============================
	//	CODE TO SAVE TO FILE
	// ==============================
	
	/**
	 * Write XML that describes this join.
	 * 
	 * @param pw
	 */
	protected boolean writeXml(PrintWriter pw) throws RepositoryException {
		// The element names must match those read by the XML constructor. The result is true if
		// any write reports output.
		boolean isOutput = false;
		
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<join>");
	    isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "alias", property_alias);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "inheritMode", property_inheritMode);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityScope", property_joinScope);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityScopeType", property_joinScopeType);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityName", property_joinEntityName);
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</join>");
		
		return isOutput;
	}

}
