/*
 * Records the entities, attributes, section modes, panels and XPC objects a form uses, each kind
 * in its own Vector kept in call order. Every registering method builds one record, appends it and
 * returns it to the caller. Nothing checks for duplicates, so registering the same name twice
 * stores two records. The getters hand back the stored Vectors themselves.
 */
package norbelio.misc;

import java.util.Vector;

import norbelio.repository.EntityType;

/**
 * Collect a list of the static entities that are used in this form.
 */
public class UimRegister {

	private Vector<REntity> registeredEntities = new Vector<REntity>();
	private Vector<RAttrib> registeredAttributes = new Vector<RAttrib>();
	@Deprecated
	private Vector<RegisteredSectionMode> registeredSectionModes = new Vector<RegisteredSectionMode>();
	private Vector<RPanel> registeredPanels = new Vector<RPanel>();
	private Vector<RXpc> registeredXpcObjects = new Vector<RXpc>();
	
	
	public REntity entity(String scope, EntityType type, String name) {
		REntity entity = new REntity(scope, type, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	/**
	 * Same as entity() with the type fixed to TABLE; view() and layout() do the same with VIEW and
	 * LAYOUT.
	 */
	public REntity table(String scope, String name) {
		REntity entity = new REntity(scope, EntityType.TABLE, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	public REntity view(String scope, String name) {
		REntity entity = new REntity(scope, EntityType.VIEW, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	public REntity layout(String scope, String name) {
		REntity entity = new REntity(scope, EntityType.LAYOUT, name);
		registeredEntities.add(entity);
		return entity;
	}
	
	/**
	 * Copies scope, type and name from the given entity. It does not check that the entity was
	 * registered here, and does not register it.
	 */
	public RAttrib attribute(REntity entity, String attributeName) {
		String scope = entity.getScope();
		EntityType type = entity.getType();
		String entityName = entity.getName();
		RAttrib attrib = new RAttrib(scope, type, entityName, attributeName);
		registeredAttributes.add(attrib);
		return attrib;
	}
	
	public RAttrib attribute(String scope, EntityType type, String entityName, String attributeName) {
		RAttrib attrib = new RAttrib(scope, type, entityName, attributeName);
		registeredAttributes.add(attrib);
		return attrib;
	}

	@Deprecated
	public RegisteredSectionMode sectionMode(int sectionNo, String mode) {
		// Builds the section name from the number, so sectionNo 3 gives section "section3".
		// sectionModeZZZ below takes the section name as given instead.
		RegisteredSectionMode sm = new RegisteredSectionMode("section" + sectionNo, mode);
		registeredSectionModes.add(sm);
		return sm;
	}

	@Deprecated
	public RegisteredSectionMode sectionModeZZZ(String section, String mode) {
		RegisteredSectionMode sm = new RegisteredSectionMode(section, mode);
		registeredSectionModes.add(sm);
		return sm;
	}

	public RPanel panel(String name) {
		RPanel panel = new RPanel(name);
		registeredPanels.add(panel);
		return panel;
	}

	public RXpc xpcObject(String name) {
		RXpc xpcObject = new RXpc(name);
		registeredXpcObjects.add(xpcObject);
		return xpcObject;
	}
	

	/**
	 * Returns the Vector itself, so records added after this call also appear when it is iterated.
	 */
	public Iterable<REntity> getRegisteredEntities() {
		return registeredEntities;
	}
	public Iterable<RAttrib> getRegisteredAttributes() {
		return registeredAttributes;
	}
	@Deprecated
	public Iterable<RegisteredSectionMode> getRegisteredSectionModes() {
		return registeredSectionModes;
	}
	/**
	 * Panels are the only kind with a count method; the other kinds are reached only by iterating.
	 */
	public int numRegisteredPanels() {
		return registeredPanels.size();
	}
	public Iterable<RPanel> getRegisteredPanels() {
		return registeredPanels;
	}
	public Iterable<RXpc> getRegisteredXpcObjects() {
		return registeredXpcObjects;
	}

}
