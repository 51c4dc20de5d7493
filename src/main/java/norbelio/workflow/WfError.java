package norbelio.workflow;

import com.evnoria.EvnoriaException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This represents semantic errors in the structure of the workflow.
 * 
 */

public class WfError extends WfNode {

	/**
	 * In the designer, a label of some sort is required for the tree
	 * node. We'll use this, together with the error level an message,
	 * for an error description. The label is generally the name of
	 * the source element.
	 */
	String label;
	
	public WfError(WfDefinition workflowDefinition, WfNode parent, String label, String message)
	{
		super(workflowDefinition, parent);
		// The label is used only for the designer description. The message is recorded at
		// ERROR_LEVEL_INVALID as soon as the node is created.
		this.label = label;
		setError(ERROR_LEVEL_INVALID, message);
	}
	
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
	}

	@Override
	public String getDescription() throws EvnoriaException
	{
		// Example: label "step1" gives "Error {step1}".
		return "Error {" + label + "}";
	}
	
	
	//=============================================
	//   Editing
	//=============================================
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
	@Override
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-error.jsp";
	}
	/**
	 * Is this node expandable.
	 * 
	 * This is an internal version that is called by the designer to
	 * determine if the plus sign can be displayed next to the tree node,
	 * indicating that the node can be expanded (to show its children).
	 * If there is a <code>true</code> result for any of the children, this
	 * node must be displayed as expandable.
	 * 
	 * @return True if this node is expandable to show its children.
	 */	
	@Override
	public boolean edit_getExpandable()
	{
		return false;
	}

	@Override
	public String getSortString() {
		// A null sort string leaves this node out of sorting.
		return null;	// Don't include it in the sort
	}
	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-error.jsp";
	}
	/**
	 * This is used to save the data in the JSP forms when the node is being edited.
	 * 
	 * Note that EDIT is in the name of this method as it is set up in the
	 * edit page, so is only used in the designer. When the workflow is running, the
	 * load_parseElement() and load_parseNoElements() methods are used instead.
	 * <p>
	 * The edit form will capture the various field text boxes, but not other subcomponents
	 * of the node.
	 * 
	 * @param req
	 * @param res
	 * @throws EvnoriaException
	 */
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		// Nothing to do. It's not editable.
	}
	
	@Override
	public String config_elementName() throws WfException {
		// Error nodes are never written to the configuration file, so asking for their element
		// name throws.
		throw new WfException(getClass().getName() + ".config_elementName() should not get called");
	}

	
	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString()
	{
		// This shows the message, unlike getDescription, which shows the label.
		return "Error [" + getErrorMessage() + "]";
	}
}
