/*
 * Loads a named class by reflection and classifies it as a kind of UI module by walking up its
 * superclass chain. The constructor also records whether the class itself declares getLabel or
 * getShortLabel taking a servlet request and response. ClassNotFound, Instantiation and
 * IllegalAccess failures are not thrown. Each is recorded instead as an error message and a type.
 * Callers read all results through the getters after construction.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.GenericTableEditUIM;
import norbelio.misc.MultiPartScreenUIM;
import norbelio.misc.ServletUiModule;

/**
 * Holds the details of a UI Module class
 */
public class UiModuleClassDetails {
	/** Not a UI module */
	public static final int TYPE_UNKNOWN = 0;
	/** Page with multiple sections (extends AjaxUIM) */
	public static final int TYPE_MODULE_WITH_SECTIONS = 1;
	/** Page with sections, obsolete superclass (extends MultiPartScreenUIM) */
	public static final int TYPE_OLD_MODULE_WITH_SECTIONS = 2;
	/** Generic Table editing Module */
	public static final int TYPE_GENERIC_MODULE = 3;
	/** Custom Module  - extends ServletUiModule */
	public static final int TYPE_CUSTOM_MODULE = 4;
	/** Raw EVNORIA UiModule */
	public static final int TYPE_RAW_MODULE = 5;
	/** Unknown class  */
	public static final int TYPE_UNKNOWN_CLASS = 6;
	/** Class found but could not get details about it  */
	public static final int TYPE_CANNOT_GET_DETAILS = 7;
	
	private String className;
	/**
	 * Starts true and is cleared only as the constructor's last step, so every early return leaves
	 * isValid() false.
	 */
	private boolean error = true;
	private String errmess = "";
	
	private String superClassName = null;
	private int type = TYPE_UNKNOWN;
	
	private boolean hasGetLabelMethod = false;
	private boolean hasGetShortLabelMethod = false;
	
	/**
	 * @param className
	 */
	public UiModuleClassDetails(String className)
	{
		this.className = className;
		Object obj = null;
		// A null or blank name is rejected before any class loading is attempted.
		if (className==null || className.trim().equals("")) {
			errmess = "No class specified";
			type = TYPE_UNKNOWN_CLASS;
			error = true;
			return;
		}
		
		try {
			// Needs an accessible no-argument constructor, and that constructor actually runs
			// here.
			obj = Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			errmess = "Unknown class: " + className;
			type = TYPE_UNKNOWN_CLASS;
			error = true;
			return;
		} catch (InstantiationException e) {
			errmess = "Could not instantiate class: " + className;
			errmess = e.toString();
			type = TYPE_CANNOT_GET_DETAILS;
			error = true;
			return;
		} catch (IllegalAccessException e) {
			errmess = "Illegal Access Exception while instantiating: " + className;
			errmess = e.toString();
			type = TYPE_CANNOT_GET_DETAILS;
			error = true;
			return;
		}
		
		// Make sure it is a subclass of ServletUiModule
		Class<?> cls = obj.getClass();
		Class<?> superClass = cls.getSuperclass();
		// Records only the direct superclass, even when the match is found further up the chain; a
		// class that extends nothing else records java.lang.Object.
		superClassName = superClass.getName();
		boolean ok = false;
		// The nearest matching ancestor decides the type, so if one of the four base classes
		// extends another, a subclass gets the type of the nearer one.
		while (superClass != null) {
			if (superClass.equals(AjaxUIM.class)) {
				type = TYPE_MODULE_WITH_SECTIONS;
				ok = true;
				break;
			}

			if (superClass.equals(MultiPartScreenUIM.class)) {
				type = TYPE_OLD_MODULE_WITH_SECTIONS;
				ok = true;
				break;
			}
			
			if (superClass.equals(GenericTableEditUIM.class)) {
				type = TYPE_GENERIC_MODULE;
				ok = true;
				break;
			}
			
			if (superClass.equals(ServletUiModule.class)) {
				type = TYPE_CUSTOM_MODULE;
				ok = true;
				break;
			}
			
			// Keep checking up the hierarchy
			superClass = superClass.getSuperclass();
		}		
		
		// When no listed base class is found, type stays TYPE_UNKNOWN.
		if (!ok) {
			errmess = "Class does not extend " + ServletUiModule.class.getName();
			error = true;
			return;
		}

		
		try {
			Class<?>[] params = { HttpServletRequest.class, HttpServletResponse.class };
			Method method = cls.getMethod("getLabel", params);
			// getMethod also returns inherited public methods, so this check makes the flag true
			// only when the class itself declares the method, not when it merely inherits it.
			if (method.getDeclaringClass().equals(cls)) {
				hasGetLabelMethod = true;
			}
		} catch (NoSuchMethodException e) {
			// Ignore
		}
		
		try {
			Class<?>[] params = { HttpServletRequest.class, HttpServletResponse.class };
			Method method = cls.getMethod("getShortLabel", params);
			if (method.getDeclaringClass().equals(cls)) {
				hasGetShortLabelMethod = true;
			}
		} catch (NoSuchMethodException e) {
			// Ignore
		}
		
		error = false;
	}
	
	public boolean isValid() { return !error; }
	public String getErrorMessage() { return errmess; }
	public String getClassName() { return className; }
	public String getSuperClassName() { return superClassName; }
	public int Type() { return type; }
	/**
	 * Turns the type code into display text; any value outside the eight constants throws.
	 */
	public String getTypeDescription() throws EvnoriaException {
		switch (type) {
		case TYPE_UNKNOWN: 
			return "Not a UiModule";
		case TYPE_MODULE_WITH_SECTIONS: 
			return "Page with multiple sections";
		case TYPE_OLD_MODULE_WITH_SECTIONS: 
			return "Page with sections (obsolete superclass)";
		case TYPE_GENERIC_MODULE: 
			return "Generic Table editing Module";
		case TYPE_CUSTOM_MODULE: 
			return "Custom Module";
		case TYPE_RAW_MODULE: 
			return "Raw EVNORIA UiModule";
		case TYPE_UNKNOWN_CLASS: 
			return "Unknown Class";
		case TYPE_CANNOT_GET_DETAILS: 
			return "** cannot get details **";
		}
		throw new EvnoriaException(this.getClass().getName() + ": internal error - unknown type:" + type);
	}
	
	public boolean hasGetShortLabel() { return hasGetShortLabelMethod; }
	
	public boolean hasGetLabel() { return hasGetLabelMethod; }
	
	/**
	 * Returns true only for the four kinds found by the superclass walk; it is false for the
	 * unknown, raw, unknown-class and cannot-get-details types.
	 */
	public boolean isAnNorbelioUIM() {
		if (type==TYPE_CUSTOM_MODULE ||
		    type==TYPE_GENERIC_MODULE ||
		    type==TYPE_MODULE_WITH_SECTIONS ||
		    type==TYPE_OLD_MODULE_WITH_SECTIONS) {
			return true;
		}
		return false;
	}
}
