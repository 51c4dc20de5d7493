package norbelio.workflow;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A registered workflow plugin: the type name used in definitions (e.g. "next") and the class
 * that implements it. WfDefinition fills one table of these per kind of plugin (control, action,
 * enabler, monitor, autoConfig, layoutHelper, statusCheck) from the conf-workflow files, and creates
 * nodes from them with getInstance. The designer's pages list them by name and label; the type
 * and provider are kept, and no code reads them yet.
 */
public class PluginType implements Comparable<PluginType> {
	static Logger logger = LoggerFactory.getLogger(PluginType.class);

	private String name;
	private String className;
	private String label;
	private String description;
	private String type;
	private String provider;
	/**
	 * This stays "" until getInstance fails, and is cleared again once a constructor is about to
	 * run.
	 */
	private String errorMessage = "";

	public PluginType(String name, String className, String label, String description, String type, String provider) {
		this.name = name;
		this.className = className;
		this.label = label;
		this.description = description;
		this.type = type;
		this.provider = provider;
	}

	/**
	 * Create the plugin object through its (WfDefinition, WfNode) constructor, which may be
	 * protected. Returns null if the class cannot be loaded, is not a subclass of required, or
	 * cannot be constructed; getErrorMessage then says why.
	 */
	public Object getInstance(Class<?> required, WfDefinition def, WfNode parent) {
		try {
			Class<?> cls = Class.forName(className);
			// The type is checked before anything is constructed, so a class of the wrong kind
			// never has its constructor run.
			if (!required.isAssignableFrom(cls)) {
				errorMessage = "Class " + className + " is not a " + required.getName();
				return null;
			}
			Constructor<?> constructor = cls.getDeclaredConstructor(WfDefinition.class, WfNode.class);
			// This lets a protected or package-private constructor be called from this class.
			constructor.setAccessible(true);
			// The message is cleared just before the call, so a constructor that throws leaves
			// only its own message.
			errorMessage = "";
			return constructor.newInstance(def, parent);
		} catch (ClassNotFoundException e) {
			errorMessage = "Unknown class " + className;
		} catch (NoSuchMethodException e) {
			errorMessage = "Class " + className + " has no (WfDefinition, WfNode) constructor";
		} catch (InvocationTargetException e) {
			// The wrapper only carries what the constructor threw; its cause is the useful part of
			// the message.
			errorMessage = "Constructor of " + className + " failed: " + e.getCause();
		} catch (Exception e) {
			// This covers the other reflective failures, such as an abstract class or a security
			// refusal.
			errorMessage = "Cannot create " + className + ": " + e;
		}
		logger.error(errorMessage);
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getClassName() {
		return className;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Lists of plugin types are shown sorted by name.
	 */
	public int compareTo(PluginType other) {
		// Only the names are compared, case-sensitively, so two types with the same name compare
		// equal. The name must not be null.
		return name.compareTo(other.name);
	}
}
