package com.evnoria.xpc;

import com.evnoria.EvnoriaException;

import java.util.Enumeration;

/**
 * Defines XPC object types on demand (conf-xpc &lt;entityTypeSpecifier&gt;), e.g. one for each
 * repository entity of a scope. The class needs a no-argument constructor; setParams gets the
 * text of &lt;params&gt;.
 */
public interface DynamicEntityTypeSpecifier {

	/**
	 * @return the object type, or null if this specifier does not define the type.
	 */
	public XpcObject getEntityType(String type) throws EvnoriaException;

	/** The types this specifier can list (may be empty). */
	public Enumeration<XpcObject> getEntityTypes() throws XpcException;

	/**
	 * XpcConfig calls this once, right after the no-argument constructor, passing "" when there
	 * are no params. It asks getEntityType only for types no entityType definition names, and
	 * stops at the first specifier that answers.
	 */
	public void setParams(String params);
}
