package norbelio.misc;

import norbelio.repository.EntityType;

/**
 * An entity a UI module registers that it uses: scope, type and name.
 */
public class REntity {
	private String scope;
	private EntityType type;
	private String name;

	public REntity(String scope, EntityType type, String name) {
		this.scope = scope;
		this.type = type;
		this.name = name;
	}

	public String getScope() {
		return scope;
	}

	public EntityType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The XPC name of the entity, "scope.typeCode.name", e.g. "phinza.D.sysUserMaster". */
	public String getNewId() {
		// type must not be null here.
		return scope + "." + type.getCode() + "." + name;
	}

	@Override
	public String toString() {
		// The XPC name, so logs show the entity as XPC calls name it.
		return getNewId();
	}
}
