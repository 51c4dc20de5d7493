package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * A panel of a UI module's definition: a page or a section mode. It is read from a
 * <code>&lt;panel&gt;</code> element of the module's file (name, panelType = the class name of its
 * DDSectionType, jspFile, then its kind's own elements) and adds itself to the module. A change
 * marks the module as needing to be saved.
 */
public abstract class DDPanel implements Comparable<DDPanel> {

	protected DDUiModule module;
	private String name;
	private String type;
	private String jspFile;

	/**
	 * Read the panel from the current node and add it to the module.
	 * 
	 * @param defaultType the panel type when the node names none (older file formats)
	 */
	protected DDPanel(DDUiModule module, XNodes node, String defaultType) {
		this.module = module;
		name = node.getText("name");
		type = node.getText("panelType");
		// A missing panelType reads as "" and falls back to defaultType.
		if (type.equals("")) {
			type = defaultType;
		}
		jspFile = node.getText("jspFile");
		// The panel joins the module's list here, before a subclass constructor has read its own
		// fields.
		module.panels.add(this);
	}

	/**
	 * Mark the module as changed if the value differs.
	 */
	protected void changed(Object oldValue, Object newValue) {
		// The comparison is null-aware: null to null is no change, while null to "" is a change.
		if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
			module.setDirty();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		changed(this.name, name);
		this.name = name;
	}

	/** The class name of the panel's section type. */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		changed(this.type, type);
		this.type = type;
	}

	/** The section type the panel's type names, or null if there is none such. */
	public DDSectionType getSectionType() {
		// The section type is looked up by the class name stored in type.
		return DataDictionarySingleton.getDataDictionary().getSectionType(type);
	}

	/** The JSP the panel names ("" if none). */
	public String getJspFile() {
		return jspFile == null ? "" : jspFile;
	}

	public void setJspFile(String jspFile) {
		changed(this.jspFile, jspFile);
		this.jspFile = jspFile;
	}

	/**
	 * Write the panel's element.
	 */
	public boolean writeXml(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		// Depth 1 places the panel under the module file's root element.
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "<panel>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "name", name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "panelType", type);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "jspFile", jspFile);
		isOutput |= writeProperties(pw);
		isOutput |= DDSavableAsFile.writeXml(pw, 1, "</panel>");
		return isOutput;
	}

	/** Write the elements of the panel's own kind. */
	protected abstract boolean writeProperties(PrintWriter pw);

	@Override
	public int compareTo(DDPanel other) {
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return "panel[" + name + "]";
	}
}
