package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * A monitor plugin which checks the dependencies to see if a step can be started.
 * 
 * <monitorPlugin class="norbelio.workflowPlugins.M_Monitor_multipleDependency">
 * 	 <mode>	all | any | notAll | none | most | gt | gte | lt | lte | eq | == | ne | !=</mode>
 * 	 <num>	count used by the comparison modes</num>
 * </monitorPlugin>
 * 
 */
public class M_Monitor_multipleDependency extends WfMonitor
{
	public M_Monitor_multipleDependency(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		
		// Register child elements we have
		this.element_register("mode", "Mode", null);
		this.element_register("num", "Num", null);
	}
	
	/*
	 *  ------------------------------------------------------------------
	 *  Loading methods
	 *
	 * The method "load_parseElement(WfDefinition wfDef, XData def, etc.)"
	 * is called as the XML definition is processed. This method determines
	 * the purpose of the XML element and parses details from the be of that type.
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node)
	 throws EvnoriaException
	{
		// None of our elements need special handling. Pass it back to the superclass.
		super.load_parseElement(wfDef, def, node);
	}

	
	/*
	 * -----------------------------------------------------------------------
	 * Edit support methods
	 *
	 * This section contains the methods used for editing the workflow.  
	 */

	// ******************** EDIT GENERAL SUPPORT ********************
	/*
	 * Define the JSP to be used when editing step statuses against
	 * this plugin class.
	 */
	public String edit_editJsp() {
		// Returning null means there is no step-status edit page for this monitor.
		return null;
	}
	/*
	 * Define the JSP to be used when editing this element in the tree.
	 * (If a tree JSP is not defined for * a class, it won't appear in the editor.)
	 */
	public String edit_treeJsp() {
		// With no tree JSP, this monitor does not appear in the editor tree.
		return null;
	}

	/* 
	 *  Define the sort string, if the tree entry is to be sorted in the tree structure.
	 *  Elements which are sorted appear after items which are not sorted.
	 */
	public String getSortString() { return null; }


	// ******************** EDIT ACTION ********************
	/*
	 * Handle commands from a web browser sending commands to this class
	 * in a URL beginning like:
	 *   ttedit.jsp?class=norbelio.workflowPlugins.M_Monitor_multipleDependency&command=
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
	}
	
	/*
	 * Save values from an edit tags.
	 * This is called automatically by the edit_treeJsp tag visit() method
	 * immediately before the edit_display() method is called.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
	}

	// ******************** EDIT DISPLAY ********************
	/*
	 * Display a brief description of this item in the tree which appears on the 
	 * left side of the editor.
	 */
	public String getDescription()
	throws EvnoriaException
	{
		return null;
	}

	// ******************** EDIT EXPANSION ********************
	// This class does not support expansion.
	public boolean edit_getExpandable() { return false; }

	
	// ******************** RUNTIME SUPPORT ********************
	public boolean check(WfInstance workflow, WfStep step)
	 throws EvnoriaException
	{
		// Count how many of this step's dependencies have values, then
		// compare that against the configured mode.
		boolean all = true;		// True while all the dependencies have values 
		// cnt counts dependencies with a non-empty value. num counts every dependency.
		long cnt = 0;			// Number of the dependencies with values
		long num = 0;			// Number of dependencies
		for (Enumeration<WfStep> dependencies=step.getDependencies(); dependencies.hasMoreElements(); ) {
			WfStep dependency = dependencies.nextElement();
			String value = workflow.getStepValue(dependency.getInternalName());
			// This assumes getStepValue never returns null for a dependency. A null value would
			// throw here.
			if (value.equals("")) {
				all = false;				// This dependency doesn't have a value yet
			} else {
				cnt ++;				// One more has been selected
			}
			num ++;
		}
		
		String mode = getValue("mode");
		// An empty or missing mode behaves as "all". Zero dependencies gives false here, but gives
		// true for "none" and "most".
		if (mode.equals("all") || mode.equals("")) {
			// All completed
			if (all && num > 0) {
				return true;
			}
			
		} else if (mode.equals("any")) {
			// At least one completed
			if (cnt > 0) return true; else return false;
			
		} else if (mode.equals("notAll")) {
			// All didn't complete
			return !all;
			
		} else if (mode.equals("none")) {
			// None completed
			if (cnt == 0) return true; else return false;
				
		} else if (mode.equals("most")) {
			// At least half completed
			long min = (num + 1) / 2;
			// min rounds half up: 3 deps need 2, 4 deps need 2, 0 deps need 0.
			if (cnt >= min) return true; else return false;
					
		} else if (mode.equals("gt") || mode.equals("gte") || mode.equals("lt") || mode.equals("lte") || mode.equals("eq") || mode.equals("==") || mode.equals("ne") || mode.equals("!=")) {
			// Compare the number completed against <num> (default 1)

			long min = 1;
			// An empty <num> keeps the default of 1. For example, "gte" with no num is the same as
			// "any".
			String numStr = getValue("num");
			try {
				if (!numStr.equals("")) {
					min = Long.parseLong(numStr);
				}
			} catch (NumberFormatException e) {
				// A non-numeric <num> fails at check time, not when the definition is loaded.
				throw new EvnoriaException("Error in monitor "+getClass().getName()+": invalid value for <num>: '"+numStr+"'");
			}
			if (mode.equals("gt")) {
				if (cnt > min) { return true; } else { return false; }
			} else if (mode.equals("gte")) {
				if (cnt >= min) { return true; } else { return false; }
			} else if (mode.equals("lt")) {
				if (cnt < min) { return true; } else { return false; }
			} else if (mode.equals("lte")) {
				if (cnt <= min) { return true; } else { return false; }
			} else if (mode.equals("eq") || mode.equals("==")) {
				if (cnt == min) { return true; } else { return false; }
			} else if (mode.equals("ne") || mode.equals("!=")) {
				if (cnt != min) { return true; } else { return false; }
			}
			
		} else {
			// An unknown mode is reported on every check, not just ignored.
			throw new EvnoriaException("Unknown mode for Monitor pluggin "+this.getClass().getName()+": '"+mode+"'");
		}
		// This is reached only when "all" is not satisfied.
		return false;
	}
	
	public String toString()
	{
		String mode = getValue("mode");
		return "monitor multipleDependency("+mode+")";
	}
	
}
