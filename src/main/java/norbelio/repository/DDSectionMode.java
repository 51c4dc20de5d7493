package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * A panel drawn inside a section of a page: its section type gives the JSP (see
 * DDSectionType.getSectionJsp). Its own elements: entityId, dataVariable, recordXpath. A
 * &lt;sectionMode&gt; element of the older format, which has no panelType, is a custom JSP panel.
 */
public class DDSectionMode extends DDPanel {

	private String entityId;
	private String dataVariable;
	private String recordXpath;

	public DDSectionMode(DDUiModule module, XNodes node) {
		// The custom JSP kind, named by class name as DDSectionType.getName gives it. Per the
		// class comment, this is the kind for an element with no panelType.
		super(module, node, DDSectionType_customJsp.class.getName());
		entityId = node.getText("entityId");
		dataVariable = node.getText("dataVariable");
		recordXpath = node.getText("recordXpath");
	}

	public String getEntityId() { return entityId; }
	public String getDataVariable() { return dataVariable; }
	public String getRecordXpath() { return recordXpath; }

	public void setEntityId(String entityId) {
		// changed is called before the field is set, so it still sees the old value. The same
		// holds for the setters below.
		changed(this.entityId, entityId);
		this.entityId = entityId;
	}

	public void setDataVariable(String dataVariable) {
		changed(this.dataVariable, dataVariable);
		this.dataVariable = dataVariable;
	}

	public void setRecordXpath(String recordXpath) {
		changed(this.recordXpath, recordXpath);
		this.recordXpath = recordXpath;
	}

	@Override
	protected boolean writeProperties(PrintWriter pw) {
		// The result is true if any of the three values is non-empty. An empty value writes
		// nothing.
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "entityId", entityId);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "dataVariable", dataVariable);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "recordXpath", recordXpath);
		return isOutput;
	}
}
