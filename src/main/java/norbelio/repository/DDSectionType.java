package norbelio.repository;

import javax.servlet.http.HttpServletRequest;

/**
 * A kind of panel. Its name is its class name, which panels give as their panelType; the data
 * dictionary registers one instance of each kind. It says which JSP draws a panel of its kind.
 */
public abstract class DDSectionType implements Comparable<DDSectionType> {

	/** The class name, as written in &lt;panelType&gt;. */
	public String getName() {
		// A kind is stored by class name, so renaming or moving a subclass changes the panelType
		// it matches.
		return getClass().getName();
	}

	/** The JSP that draws the panel. */
	public abstract String getSectionJsp(DDSectionMode panel);

	/** Whether the panel's fields are mapped through a layout entity. */
	public boolean usesLayoutEntity() {
		return false;
	}

	/**
	 * Take values of the kind's own from the workbench's request; the common values have
	 * already been taken. The kinds here have none.
	 */
	public void updateValuesFromRequest(HttpServletRequest req, DDPanel panel) {
	}

	@Override
	public int compareTo(DDSectionType other) {
		// Kinds sort by class name, and two instances of one class compare equal.
		return getName().compareTo(other.getName());
	}
}
