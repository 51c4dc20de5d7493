package com.evnoria.xpc;

/**
 * Access checks a security plugin answers once the user has logged in.
 */
public interface XpcSecurityAccessController {

	/** True if the user may perform accessMode on objects of entityType. */
	public boolean mayAccessEntity(String entityType, String accessMode);

	/** True if the user may use the module. */
	public boolean mayAccessModule(String moduleName);

	/** True if the user has the role. */
	public boolean hasRole(String role);
}
