/*
 * Holds the page panel of a UI module. DDPanel first reads the name, type and JSP file; this
 * constructor then reads the page's own elements from the same node into fields, and
 * writeProperties writes them back under the same element names. Each setter passes the old and
 * new value to DDPanel.changed, which marks the owning module dirty only when they differ, so the
 * module knows it must be saved. Malformed values do not stop the read: a non-numeric section
 * count becomes 0, and a flag is false unless its text reads as true or starts with Y.
 */
package norbelio.repository;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * The page of a UI module: the JSP that lays out its sections, with its heading, script, JSP
 * headers (repeated &lt;jspHeader&gt;), skin settings and standard buttons. Flags are written
 * Y/N.
 */
public class DDPage extends DDPanel {

	private String heading;
	private String javascript;
	/**
	 * Headers in the order their jspHeader elements appear. The constructor appends to this empty
	 * vector, and the setter replaces it whole.
	 */
	private Vector<String> jspHeaders = new Vector<String>();
	/**
	 * Parsed from trimmed text. It stays 0 when the text is not a whole number.
	 */
	private int numSectionsDefinedBySkin;
	private boolean useSkin;
	private boolean addButtonVisible;
	private String addButtonCallback;
	private boolean deleteButtonVisible;
	private String deleteButtonCallback;
	private boolean searchButtonVisible;
	private String searchButtonCallback;
	private boolean saveButtonVisible;
	private String saveButtonCallback;
	private boolean cancelButtonVisible;
	private String cancelButtonCallback;
	private boolean serverAccess;
	private boolean fieldControl;
	private boolean usesPopups;
	private boolean skinPartButtons;
	private boolean skinPartHead;
	private boolean skinPartBefore;
	private boolean skinPartContent;
	private boolean skinPartAfter;
	private boolean skinContentInsideForm;

	/**
	 * Read the page from the current &lt;panel&gt; (or older &lt;page&gt;) node and add it to the
	 * module.
	 */
	public DDPage(DDUiModule module, XNodes node) throws RepositoryException {
		// DDPanel reads name, panelType and jspFile and adds this page to module.panels before any
		// page element below is read. The page type is used only when the node names no panelType.
		super(module, node, DDPanelType_page.class.getName());
		heading = node.getText("heading");
		javascript = node.getText("javascript");
		try {
			// The relative path collects only this node's own jspHeader children. Each is read
			// with "." as its own text, in document order, so elements A then B give [A, B].
			XNodes list = node.getNodes("./jspHeader");
			while (list.next()) {
				jspHeaders.add(list.getText("."));
			}
		} catch (XDataException e) {
			// The XData failure is wrapped, so the caller gets a RepositoryException that names
			// the page.
			throw new RepositoryException("Error loading page " + getName() + ": " + e);
		}
		try {
			// The text is trimmed first, so " 3 " parses as 3. Text such as "three", or an empty
			// value, throws and falls through to 0 below.
			numSectionsDefinedBySkin = Integer.parseInt(node.getText("numSectionsDefinedBySkin").trim());
		} catch (NumberFormatException e) {
			numSectionsDefinedBySkin = 0;
		}
		// Every flag goes through flag(), so files written with Y/N and files written with
		// true/false read the same.
		useSkin = flag(node, "useSkin");
		addButtonVisible = flag(node, "addButtonVisible");
		addButtonCallback = node.getText("addButtonCallback");
		deleteButtonVisible = flag(node, "deleteButtonVisible");
		deleteButtonCallback = node.getText("deleteButtonCallback");
		searchButtonVisible = flag(node, "searchButtonVisible");
		searchButtonCallback = node.getText("searchButtonCallback");
		saveButtonVisible = flag(node, "saveButtonVisible");
		saveButtonCallback = node.getText("saveButtonCallback");
		cancelButtonVisible = flag(node, "cancelButtonVisible");
		cancelButtonCallback = node.getText("cancelButtonCallback");
		serverAccess = flag(node, "serverAccess");
		fieldControl = flag(node, "fieldControl");
		usesPopups = flag(node, "usesPopups");
		skinPartButtons = flag(node, "skinPartButtons");
		skinPartHead = flag(node, "skinPartHead");
		skinPartBefore = flag(node, "skinPartBefore");
		skinPartContent = flag(node, "skinPartContent");
		skinPartAfter = flag(node, "skinPartAfter");
		skinContentInsideForm = flag(node, "skinContentInsideForm");
	}

	/**
	 * Case-insensitive after trimming: "true", "TRUE", "Y" and "yes" all give true, while "N",
	 * "false" and "1" give false.
	 */
	private static boolean flag(XNodes node, String name) {
		String value = node.getText(name).trim();
		return value.equalsIgnoreCase("true") || value.toUpperCase().startsWith("Y");
	}

	public String getHeading() { return heading; }
	public String getJavascript() { return javascript; }
	/**
	 * Returns the live vector. Changes made to it in place do not pass through changed(), so they
	 * do not mark the module dirty, although writeProperties writes the vector's current contents
	 * when the page is saved.
	 */
	public Vector<String> getJspHeaders() { return jspHeaders; }
	public int getNumSectionsDefinedBySkin() { return numSectionsDefinedBySkin; }
	public boolean getUseSkin() { return useSkin; }
	public boolean getAddButtonVisible() { return addButtonVisible; }
	public String getAddButtonCallback() { return addButtonCallback; }
	public boolean getDeleteButtonVisible() { return deleteButtonVisible; }
	public String getDeleteButtonCallback() { return deleteButtonCallback; }
	public boolean getSearchButtonVisible() { return searchButtonVisible; }
	public String getSearchButtonCallback() { return searchButtonCallback; }
	public boolean getSaveButtonVisible() { return saveButtonVisible; }
	public String getSaveButtonCallback() { return saveButtonCallback; }
	public boolean getCancelButtonVisible() { return cancelButtonVisible; }
	public String getCancelButtonCallback() { return cancelButtonCallback; }
	public boolean getServerAccess() { return serverAccess; }
	public boolean getFieldControl() { return fieldControl; }
	public boolean getUsesPopups() { return usesPopups; }
	public boolean getSkinPartButtons() { return skinPartButtons; }
	public boolean getSkinPartHead() { return skinPartHead; }
	public boolean getSkinPartBefore() { return skinPartBefore; }
	public boolean getSkinPartContent() { return skinPartContent; }
	public boolean getSkinPartAfter() { return skinPartAfter; }
	public boolean getSkinContentInsideForm() { return skinContentInsideForm; }

	/**
	 * Each setter compares before it assigns, because changed() needs the old value. Primitives
	 * are boxed, so setting useSkin to its current value, or 3 over 3, leaves the module clean.
	 */
	public void setHeading(String value) { changed(heading, value); heading = value; }
	public void setJavascript(String value) { changed(javascript, value); javascript = value; }
	/**
	 * Vector.equals compares the elements in order, so a new vector holding the same headers does
	 * not dirty the module.
	 */
	public void setJspHeaders(Vector<String> value) { changed(jspHeaders, value); jspHeaders = value; }
	public void setNumSectionsDefinedBySkin(int value) { changed(numSectionsDefinedBySkin, value); numSectionsDefinedBySkin = value; }
	public void setUseSkin(boolean value) { changed(useSkin, value); useSkin = value; }
	public void setAddButtonVisible(boolean value) { changed(addButtonVisible, value); addButtonVisible = value; }
	public void setAddButtonCallback(String value) { changed(addButtonCallback, value); addButtonCallback = value; }
	public void setDeleteButtonVisible(boolean value) { changed(deleteButtonVisible, value); deleteButtonVisible = value; }
	public void setDeleteButtonCallback(String value) { changed(deleteButtonCallback, value); deleteButtonCallback = value; }
	public void setSearchButtonVisible(boolean value) { changed(searchButtonVisible, value); searchButtonVisible = value; }
	public void setSearchButtonCallback(String value) { changed(searchButtonCallback, value); searchButtonCallback = value; }
	public void setSaveButtonVisible(boolean value) { changed(saveButtonVisible, value); saveButtonVisible = value; }
	public void setSaveButtonCallback(String value) { changed(saveButtonCallback, value); saveButtonCallback = value; }
	public void setCancelButtonVisible(boolean value) { changed(cancelButtonVisible, value); cancelButtonVisible = value; }
	public void setCancelButtonCallback(String value) { changed(cancelButtonCallback, value); cancelButtonCallback = value; }
	public void setServerAccess(boolean value) { changed(serverAccess, value); serverAccess = value; }
	public void setFieldControl(boolean value) { changed(fieldControl, value); fieldControl = value; }
	public void setUsesPopups(boolean value) { changed(usesPopups, value); usesPopups = value; }
	public void setSkinPartButtons(boolean value) { changed(skinPartButtons, value); skinPartButtons = value; }
	public void setSkinPartHead(boolean value) { changed(skinPartHead, value); skinPartHead = value; }
	public void setSkinPartBefore(boolean value) { changed(skinPartBefore, value); skinPartBefore = value; }
	public void setSkinPartContent(boolean value) { changed(skinPartContent, value); skinPartContent = value; }
	public void setSkinPartAfter(boolean value) { changed(skinPartAfter, value); skinPartAfter = value; }
	public void setSkinContentInsideForm(boolean value) { changed(skinContentInsideForm, value); skinContentInsideForm = value; }

	@Override
	protected boolean writeProperties(PrintWriter pw) {
		// Elements are written at depth 2, inside the panel element at depth 1 that
		// DDPanel.writeXml opens after name, panelType and jspFile. The result is true when any
		// single write returned true.
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "heading", heading);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "javascript", javascript);
		// One element per header, matching the repeated elements the constructor collects.
		for (String jspHeader : jspHeaders) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "jspHeader", jspHeader);
		}
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "numSectionsDefinedBySkin", numSectionsDefinedBySkin);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "useSkin", useSkin);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "addButtonVisible", addButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "addButtonCallback", addButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "deleteButtonVisible", deleteButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "deleteButtonCallback", deleteButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchButtonVisible", searchButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "searchButtonCallback", searchButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "saveButtonVisible", saveButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "saveButtonCallback", saveButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cancelButtonVisible", cancelButtonVisible);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "cancelButtonCallback", cancelButtonCallback);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "serverAccess", serverAccess);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "fieldControl", fieldControl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "usesPopups", usesPopups);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartButtons", skinPartButtons);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartHead", skinPartHead);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartBefore", skinPartBefore);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartContent", skinPartContent);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinPartAfter", skinPartAfter);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 2, "skinContentInsideForm", skinContentInsideForm);
		return isOutput;
	}
}
