package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * Manage layout tips on behalf of the top level WfDefinition node.
 * 
 * These are the class, ID, etc that the JSP pages supply to help with the layout of
 * the workflow control elements on the pages (that the steps are built from).
 */
public abstract class WfLayoutHelper extends WfNode {
	/**
	 * Tips are keyed by name. Hashtable rejects null keys and values, so setLayoutTip with a null
	 * argument throws NullPointerException.
	 */
	private Hashtable<String,String> table = new Hashtable<String,String>();

	/**
	 * Create a layout helper in the context of the workflow.
	 * 
	 * @param workflowDefinition
	 * @param parent
	 */
	public WfLayoutHelper(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-mandatory-readOnly");
		// setup runs inside this constructor, before the subclass's own field initialisers have
		// run. It should rely only on the table and on values it sets itself.
		setup();
	}

	public abstract void setup();
	
	@Override
	public String getDescription() throws EvnoriaException
	{
		return "LayoutHelper{" + getClass().getName() + "}";
	}
	
	@Override
	public String toString() {
		return "LayoutHelper{" + getValue("type") + "}";
	}
	
	public String getLayoutTip(String name) throws WfException
	{
		String val = table.get(name);
		if (val == null) {
			// The strict form throws for an unknown name, while the two-argument forms return the
			// default instead.
			throw new WfException(getClass().getName() + ": Unknown value '" + name + "'");
		}
		return val;
	}
	
	public String getLayoutTip(String name, String defaultValue)
	{
		String val = table.get(name);
		if (val == null) {
			return defaultValue;
		}
		return val;
	}
	
	public int getLayoutTipInteger(String name)  throws WfException
	{
		String val = table.get(name);
		if (val == null) {
			throw new WfException(getClass().getName() + ": Unknown value '" + name + "'");
		}
		try {
			// Integer.parseInt accepts only a plain signed integer. Example: "12" gives 12, while
			// " 12" or "12px" raise a WfException. The default applies only to a missing name, not
			// to a non-numeric value.
			int value = Integer.parseInt(val);
			return value;
		} catch (NumberFormatException ex) {
			throw new WfException(getClass().getName() + ": Expected numeric value for '" + name + "' (got '" + val + "')");
		}
	}
	
	public int getLayoutTipInteger(String name, int defaultValue)  throws WfException
	{
		String val = table.get(name);
		if (val == null) {
			return defaultValue;
		}
		try {
			int value = Integer.parseInt(val);
			return value;
		} catch (NumberFormatException ex) {
			throw new WfException(getClass().getName() + ": Expected numeric value for '" + name + "' (got '" + val + "')");
		}
	}
	
	public void setLayoutTip(String name, String value)
	{
		table.put(name,  value);
	}
	
	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
	}
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		setValue("type", value);
	}
	
	//=============================================
	//   Editing
	//=============================================
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Nothing displayed in editor
	}
	@Override
	public String edit_editJsp() {
		// Null JSP paths and a null sort string keep this node out of the designer.
		return null;
	}
	@Override
	public boolean edit_getExpandable()
	{
		return false;
	}
	@Override
	public String getSortString() {
		return null;	// Don't include it in the sort
	}
	@Override
	public String edit_treeJsp()
	{
		return null;
	}
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		// Nothing to do. It's not editable.
	}
	
	@Override
	public String config_elementName() throws WfException
	{
		// Key under which layout helpers are saved in the configuration XML.
		return "layoutHelper";
	}
}
