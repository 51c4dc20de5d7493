package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * A workflow step: its display position, named dependencies on other steps, and nested controls,
 * monitors and enabled rules.
 */
public class WfStep extends WfNode {

	/**
	 * Step names as written in the definition. Names of unknown steps are kept here but dropped
	 * when resolving into beforeThisStep.
	 */
	private Vector<String> dependencies = new Vector<String>();
	private boolean showDependencies = false;
    static Logger O_logger = LoggerFactory.getLogger(WfStep.class);	// Initialise loggin' now
	
    // An automatic breakdown of the dependencies. Calculated by
    // checkDependencies().
    private Vector<WfStep> beforeThisStep = null; // Which steps have to be done
    								// before this one can be
    private Vector<WfStep> afterThisStep = null;  // Which steps can only be done
    								// after this one completely
    
    private WfDefinition.Placement placement = WfDefinition.Placement.NOT_DEFINED;
    private int left = -1;		// Where on the graphical representation of
    private int top = -1;			// the workflow the icon should be drawn.
    private int width = -1;
    private int height = -1;
    
	public WfStep(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("name", "Name", "-recommended");
		element_register("description", "Description", null);
		element_register("descriptionAltLang", "Alt. Description", null);
		element_register("status", "Status", null);
		element_register("label", "Label", null);
		element_register("labelAltLang", "Alt. Label", null);
		element_register("auto", "Auto", "-booleanYes");
		element_register("left", "Left", "-hcDisplay");		// Where on the workflow diagram this step should be placed
		element_register("top", "Top", "-hcDisplay");
		element_register("height", "Height", "-hcDisplay");
		element_register("width", "Width", "-hcDisplay");
		element_register("reference", "Reference HTML element", "-hidden");
		

		// Only the following values will be valid (calculated) values.
		element_register("placement", "Placement", "-hidden");
		
		
		element_register("dependency", "Dependency", "-hcDisplay");
		
		element_register("extraXML", "Extra XML", "-hcDisplay");

		element_register("control", null, "-nested");		// A step has many controls
		element_register("monitor", null, "-nested");		// A step has many monitors
		element_register("enabled", null, "-nested");		// A step has many enabled rules
		
	}


	/**
	 * Dependency elements are collected here instead of being stored as ordinary values, because a
	 * step may have many of them.
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		
		String tagName = node.getNodeName(); 
		if (tagName.equals("dependency")) {
			dependencies.add((new XData(node)).getText("."));
		} else {
			super.load_parseElement(wfDef, def, node);
		}

	}

	/**
	 * Returns true if any calculated value differs from its previous value, including changes made
	 * by the superclass.
	 */
	public boolean load_calculateValues() throws EvnoriaException {
		
	    boolean changed = false;
	    
		// The name
		String value = getValue("name");
		if (!getDefinedName().equals(value)) {
			setValue("name", value);
			changed = true;
		}
		

		// Decide where to place this step on the designer workflow diagram
		value = getValue("placement");
		// An "html" or "hidden" placement overrides the coordinates; left, top, width and height
		// are not read in those cases.
		if (value.equals("html")) {
			if (placement != WfDefinition.Placement.HTML) {
				placement = WfDefinition.Placement.HTML;
				changed = true;
			}
		} else if (value.equals("hidden")) {
			if (placement != WfDefinition.Placement.HIDDEN) {
				placement = WfDefinition.Placement.HIDDEN;
				changed = true;
			}
		} else {
			// See if we have a left and top position
			try {
				// Unlike top, width and height, left is not trimmed before conversion, so
				// surrounding spaces reach convertInteger.
				value = getValue("left");
				if (!value.equals("")) {
					int num = getDefinition().convertInteger(value);
					if (left != num) {
			            left = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				// A bad number is recorded as an error but does not stop the remaining fields from
				// being read; the old value is kept.
				setError(ERROR_LEVEL_ERROR, "Invalid value for left: " + e.getMessage());
			}
			try {
				value = getValue("top").trim();
				if (!value.equals("")) {
					int num = getDefinition().convertInteger(value);
					if (top != num) {
			            top = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for top: " + e.getMessage());
			}
			
			// Also see if we have a width and height
			try {
				value = getValue("width").trim();
				if (!value.equals("")) {
					int num = getDefinition().convertInteger(value);
					if (width != num) {
			            width = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for width: " + e.getMessage());
			}
			try {
				value = getValue("height").trim();
				if (!value.equals("")) {
					int num = getDefinition().convertInteger(value);
					if (height != num) {
			            height = num;
						changed = true;
					}
				}
			} catch (Exception e) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for height: " + e.getMessage());
			}
			
			// With both a left and top, the step is placed at those coordinates
			if (left >= 0 && top >= 0 && placement != WfDefinition.Placement.COORDINATES) {
				placement = WfDefinition.Placement.COORDINATES;
				changed = true;
			}
		}
		
		// Allow the parent to do its stuff
		changed |= super.load_calculateValues();

		
		return changed;
	}


	/**
	 * Rebuilds both directions of the dependency graph from the names in each step. Every step's
	 * lists are reset first, so both lists always reflect the current names. A name that appears
	 * twice adds the link twice.
	 */
	public static void checkDependencies(WfDefinition wf) throws EvnoriaException {

		// First initialize each of the steps.
		Enumeration<WfStep> steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			step.beforeThisStep = new Vector<WfStep>();
			step.afterThisStep = new Vector<WfStep>();
		}

		// Now find the dependencies
		steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			
			// Get one of the steps in the workflow
			WfStep step = steps.nextElement();
			
			// Get a list of the stepName's this step depends on
			Enumeration<String> deps = step.dependencies.elements();
			while (deps.hasMoreElements()) {
				String stepName = deps.nextElement();
				
				// Look up the dependency; unknown steps are skipped
				WfStep from = wf.findStep(stepName);
				if (from != null) {

					// Add this (from) step to the list of dependencies for this step.
					step.beforeThisStep.add(from);
				
					// Also add this step to the list of dependents of the from step.
					from.afterThisStep.add(step);
				}
				
			}
		}
	}
	
	/**
	 * Variant that reads dependencies from the XML definition and throws on an unknown step name
	 * instead of skipping it.
	 */
	public static void checkDependenciesZZ(WfDefinition wf) throws EvnoriaException {

		// First initialize each of the steps.
		Enumeration<WfStep> steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			step.beforeThisStep = new Vector<WfStep>();
			step.afterThisStep = new Vector<WfStep>();
		}

		// Now find the dependencies
		steps = wf.getSteps();
		while (steps.hasMoreElements()) {
			
			// Get one of the steps in the workflow
			WfStep step = steps.nextElement();
			
			// Get a list of the stepName's this step depends on
			XData definition = step.load_getXmlDefinition();
			XNodes dependencies = definition.getNodes("/" + "*/dependency"); 
			while (dependencies.next()) {
				String stepName = dependencies.getText(".");
				
				// Look up the dependency
				WfStep from = wf.findStep(stepName);
				if (from == null) {
					throw new EvnoriaException("Step '" + step.getInternalName() + "' has a depency on unknown step '" + stepName + "'");
				}
				
				// Add this (from) step to the list of dependencies for this step.
				step.beforeThisStep.add(from);
				
				// Also add this step to the list of dependents of the from step.
				from.afterThisStep.add(step);
			}
		}
	}
	
	
	public String edit_treeJsp() {
		return "/norbelio/workflow/tree-step.jsp";
	}
	
	
	public String edit_editJsp() {
		String jsp = "/norbelio/workflow/edit-step.jsp";
		// A checklist-style parent gets its own edit page.
		if (getParent().getValue("jsp").equals("workflow/workflowChecklist.jsp")) {
			jsp = "/norbelio/workflow/edit-step-checkList.jsp";
		}
		return jsp;
	}
	public boolean edit_getExpandable() {

		// Only show the expander if the step has at least one
		// control, enabled rule or error child.

		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if (object instanceof WfControl) return true;
			if (object instanceof WfEnabled) return true;
			if (object instanceof WfError) return true;
		}
		return false;
	}
	
	public String toString() {
		return "Step{" + getValue("name") + "}";
	}
	
	
	public String getSortString() {
		return "step-" + getValue("name") + "-" + getNodeId();
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
	


	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {

		// The name of the step
		String val = req.getParameter(fldName("name"));
		// Renaming updates the definition's step table with the old name so lookups by name keep
		// working.
		if (val != null && !val.equals(getInternalName())) {
			String oldName = getInternalName();
			this.rename(val);
			getDefinition().updateStepTable(this, oldName);
		}

		// Status
		val = req.getParameter(fldName("status"));
		if (val != null) {
			setValue("status", val);
		}
				
		// Description
		val = req.getParameter(fldName("description"));
		if (val != null) {
			setValue("description", val);
		}
		val = req.getParameter(fldName("descriptionAltLang"));
		if (val != null) {
			setValue("descriptionAltLang", val);
		}
		
		// Label
		val = req.getParameter(fldName("label"));
		if (val != null) {
			setValue("label", val);
		}
		val = req.getParameter(fldName("labelAltLang"));
		if (val != null) {
			setValue("labelAltLang", val);
		}
		
		// Set the left and top for drawing the step
		val = req.getParameter(fldName("left"));
		if (val != null) {
			setValue("left", val);
		}
		val = req.getParameter(fldName("top"));
		if (val != null) {
			setValue("top", val);
		}
		
		// Set the height and width for drawing the step
		val = req.getParameter(fldName("height"));
		if (val != null) {
			setValue("height", val);
		}
		val = req.getParameter(fldName("width"));
		if (val != null) {
			setValue("width", val);
		}
		
		// Dependencies - these are coded as dependency_xxx where
		// xxx is the name of the step depended on. There's no value to them.
		if (showDependencies) {
			String prefix = fldName("dependency_");
			Enumeration names = req.getParameterNames();
			dependencies = new Vector<String>();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				if (name.startsWith(prefix)) {
					String depStep = name.substring(prefix.length());
					dependencies.add(depStep);
	            }
			}
		}
		// Run after every save so the before/after lists match the edited names.
		checkDependencies(getDefinition());
				
		// Rename the step
		val = req.getParameter(fldName("name"));
		// The name is applied a second time here through rename(), which rewrites other steps'
		// dependencies. By this point the value already equals the new name, because the block
		// above set it.
		if (val != null) {
			this.rename(val);
		}

		// Toggle position?
		val = req.getParameter(fldName("togglePosition"));
		if (val != null) {
			getDefinition().toggleShowPosition();
		}
		
		// Toggle dependencies?
		val = req.getParameter(fldName("toggleDependencies"));
		if (val != null) {
			showDependencies = (showDependencies ? false : true);
		}
		
		String extraXML = req.getParameter(fldName("extraXML"));
		setExtraXml(extraXML);
	}

	
	/**
	 * Only the first matching entry in each step is replaced, and it moves to the end of that
	 * step's list.
	 */
	public void rename(String newName) throws EvnoriaException {
		
		
		// Remember the old name so we can change dependencies that use this
		// name.
		String oldName = getValue("name");

		// Store the new name.
		setValue("name", newName);
		
		// Update any dependencies that are used the old name.
		Enumeration<WfStep> steps = getDefinition().getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			for (int i = 0; i < step.dependencies.size(); i++) {
				String dep = step.dependencies.elementAt(i);
				if (dep.equals(oldName)) {
					step.dependencies.remove(dep);
					step.dependencies.add(newName);
					break;
				}
			}
		}
		checkDependencies(getDefinition());
	
		
	}

	
	/**
	 * A step is never reported as depending on itself.
	 */
	public boolean dependsOnStep(String stepName) {
		String thisStepName = getValue("name");
		if (stepName.equals(thisStepName)) {
			return false;
		}
		Enumeration enum2 = dependencies.elements();
		while (enum2.hasMoreElements()) {
			String name = (String) enum2.nextElement();
			if (name.equals(stepName)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Get a list of all the steps that depend on this one.
	 * @return
	 * @throws EvnoriaException 
	 */
	public Enumeration<String> getDependantSteps() throws EvnoriaException {
		
		String thisStepName = getValue("name");
		Vector<String> list = new Vector<String>();
		Enumeration<WfStep> steps = getDefinition().getSteps();
		while (steps.hasMoreElements()) {
			WfStep step = steps.nextElement();
			if (step.dependsOnStep(thisStepName)) {
				list.add(step.getValue("name"));
			}
		}
		return list.elements();
	}
	
	
	public String getDescription() {
		return "This node is a step";
	}
	
	
	

	public boolean showDependencies() {
		return showDependencies;
	}
	

	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		throw new EvnoriaException("Incomplete step definition");
	}

	/**
     * Get the HTML name of the step, eg step_verify
     * @return
     */
	public String getHtmlName() {
		return "step_" + getInternalName();
	}

	
	
	/**
	 * With no label, "Workflow" is used, and it is also the key looked up in the alternate
	 * language.
	 */
	public String getLabel(AltLang lang) throws EvnoriaException {
		String label = getValue("label");
		String labelAltLang = getValue("labelAltLang");
		if (label.equals("")) {
			label = "Workflow";
		}
		if (lang.useAlternateLanguage())  {
			if (!labelAltLang.equals("")) {
				return labelAltLang;
			} else {
				return lang.getString(label, null, getDefinition().getSourceFile());
			}
		}
		
		return label;
	}
	


	public String getDescription(AltLang lang) {

		String description = getValue("description");
		if (lang.useAlternateLanguage())  {
			String descAltLang = getValue("descriptionAltLang");
			if (descAltLang.equals("")) {
				// No alternate language description provided
				try {
					// A failed lookup keeps the primary description.
					description = lang.getString(description, null, getDefinition().getSourceFile());
				} catch (EvnoriaException e) {
					// Don't worry if we can't get backup language
				}
			} else {
				description = descAltLang;
			}
		}
		
		return description;
	}


	public WfControl findControl(String internalName) {
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if (object instanceof WfControl) {
				WfControl control = (WfControl) object;
				if (control.getInternalName().equals(internalName)) {
					return control;
				}
			}
		}
		return null;
	}
	
	/**
	 * This should remain non-public for now.
	 * @param internalName
	 * @return
	 * @throws WorkflowNotFoundException
	 */
	WfMonitor findMonitor(String internalName) throws WorkflowNotFoundException {
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if (object instanceof WfMonitor) {
				WfMonitor monitor = (WfMonitor) object;
				if (monitor.getInternalName().equals(internalName)) {
					return monitor;
				}
			}
		}
		// Unlike findControl, which returns null, a missing monitor throws.
		throw new WorkflowNotFoundException("Unknown monitor '" + getInternalName() + "." + internalName + "'");
	}
	

	 
	
	// Get dependency steps
	public WfStep getDependency(int index) throws EvnoriaException {
		// The lists are built lazily on first use. Each lazy build recomputes the lists of every
		// step in the definition.
		if (beforeThisStep == null) {
			checkDependencies(getDefinition());
		}
		return beforeThisStep.elementAt(index);
	}
	   
	// Get dependent steps
	public WfStep getDependent(int index) throws EvnoriaException {
		if (afterThisStep == null) {
			checkDependencies(getDefinition());
		}
		return afterThisStep.elementAt(index);
	}
	  
	 
	/**
	 * Find out how many dependencies this step has.
	 * @return
	 * @throws EvnoriaException
	 */
	   public int numDependencies() throws EvnoriaException {
		   if (beforeThisStep == null) {
			   checkDependencies(getDefinition());
		   }
		   return beforeThisStep.size();
	   }

	   
	   
	   /**
	    * Find out how many dependents this step has.
	    * @return
	    * @throws EvnoriaException
	    */
	   public int numDependents() throws EvnoriaException {
		   if (afterThisStep == null) {
			   checkDependencies(getDefinition());
		   }
		   return afterThisStep.size();
	   }
	   
	   
	   /**
	    * Get a list of the steps this step depends on.
	    * @return
	 * @throws EvnoriaException 
	    */
	    public Enumeration<WfStep> getDependencies() throws EvnoriaException {
			   if (beforeThisStep == null) {
				   checkDependencies(getDefinition());
			   }
	    	return beforeThisStep.elements();
	    }
	    public Enumeration<WfStep> getDependents() throws EvnoriaException {
			   if (afterThisStep == null) {
				   checkDependencies(getDefinition());
			   }
	    	return afterThisStep.elements();
	    }
	    /**
	     * Returns the live list, not a copy, so changes made by the caller affect this step.
	     */
	    public Vector<WfStep> getDependentsVector() throws EvnoriaException {
			   if (afterThisStep == null) {
				   checkDependencies(getDefinition());
			   }
	    	return afterThisStep;
	    }
	    
	    
	   /**
		 * See if a step is enabled.
		 * @return
	 * @throws EvnoriaException 
		 */
		public boolean isEnabled(XpcSecurity sec, WfInstance workflow) throws EvnoriaException {
		    
			
			// In design mode every step is shown, regardless of status or rules.
			if (workflow.isDesignMode()) {
				return true;
			}
			
			// If we have an explicit status requested, see if this step
			// matches that requirement.
			String requiredStatus = getValue("status").trim();
			if (requiredStatus != null && !requiredStatus.equals("")) {
				String currentStatus = workflow.getStatus(); 
				if (!currentStatus.equals(requiredStatus)) {
					return false;
				}
			}
			
			// See if all the enabled checks pass
			Enumeration<WfNode> enumeration = getChildren();
			while (enumeration.hasMoreElements()) {
				Object object = enumeration.nextElement();
				if (object instanceof WfEnabled) {
					WfEnabled enabled = (WfEnabled) object;
					boolean result = enabled.isEnabled(sec, workflow, this, null, null);
					// Each enabled rule may invert its own result. All rules must pass for the
					// step to be enabled.
					if (enabled.negateResult()) {
						result = !result;
					}
					if (!result) {
						return false;
					}
				}
			}
			
			return true;
		}
		


		/**
		 * Ask all children to draw themselves (eg, buttons) into this workflow instance
		 * @throws ServletException 
		 */
		public void jspDrawAllControls(PageContext pageContext, JspWriter out, WfInstance workflow) throws ServletException {
		    Enumeration<WfNode> enumeration = getChildren();
		    while (enumeration.hasMoreElements()) {
		    	WfNode node = enumeration.nextElement();
		    	if (node instanceof WfControl) {
		    		WfControl control = (WfControl) node;
		    		control.O_jspDrawControl(pageContext, out, workflow);
		    	}
		    }
		}

		
		public int getTop() {
			return top;
		}
		public int getLeft() {
			return left;
		}
		public int getHeight() {
			// With no width or height given, 64 is used.
			if (height < 0) {
				return 64;
			}
			return height;
		}
		public int getWidth() {
			if (width < 0) {
				return 64;
			}
			return width;
		}
		
		
		public WfDefinition.Placement getPlacement() {
			return placement;
		}
		

		
		public boolean checkMonitors(UimHelper uh, WfInstance workflow) throws EvnoriaException {

			boolean foundOne = false;
			
		    Enumeration<WfNode> enumeration = getChildren();
		    while (enumeration.hasMoreElements()) {
		    	Object object = enumeration.nextElement();
		    	if (object instanceof WfMonitor) {
		    		WfMonitor monitor = (WfMonitor) object;
		    		// Every monitor is checked, even after one has returned true.
		    		foundOne |= monitor.checkMonitor(uh, workflow);
		    	}
		    }
		    return foundOne;
		}

		
		
		// These are used for working out where on the designer grid this step goes
		public boolean O_gridChecking = false;
		public boolean O_gridChecked = false;
		public int O_gridX = -1;
		public int O_gridY = -1;
		public boolean O_gridHaveX = false;
	
		// Working recursively down from the start nodes, we calculate a Y grid position for every step,
		// based on the length of branches. Returns the largest Y reached, or -1 if a step is
		// reached a second time.
		public int O_calculateGridY(int y) {
			// Checking marks a step that is on the current path, and checked marks one already
			// done. Reaching either means a cycle or a shared step, so -1 is returned and the
			// step's own flags are left set.
			if (O_gridChecking || O_gridChecked) {
				return -1;
			}
			O_gridChecking = true;
			
			// This step gets this Y position
			O_gridY = y;

			// The children go one row further down, except the second of exactly
			// two children, which stays on this row.
			int maxY = y;
			int numChildren = afterThisStep.size();
			Enumeration<WfStep> enumx = afterThisStep.elements();
			int i = 0;
			while (enumx.hasMoreElements()) {
				
				WfStep step = enumx.nextElement();
				int newY = y;
				
				// With two children, i=1 keeps y; with three, all go to y+1. For example, children
				// at y=3 with two children get 4 and 3.
				if (i != 0 && (numChildren <= 2 && i == numChildren - 1)) {
					// Second of two children keeps the same Y
				} else {
					newY++;
				}
				// A -1 from any child aborts the whole layout.
				int returnY = step.O_calculateGridY(newY);
				if (returnY < 0) {
					return -1;
				}
				if (returnY > maxY) {
					maxY = returnY;
				}
				i++;
			}
			
			O_gridChecking = false;
			O_gridChecked = true;
			return maxY;
		}
	
		
		
		
		/**
		 * Returns true when x clashes for a step below the top of a branch. The top of a branch
		 * instead keeps moving right until its leftmost descendant chain fits.
		 */
		public boolean O_calculateGridX(WfStep root, int x, boolean isTopOfBranch) {
			
			
			// If this is the top of a branch (ie, not the left subbranch), we need to
			// find an X that's available for this branch.
			if (isTopOfBranch) {
				while (true) {
					
					// Check for a clash with the vertical line above this step
					if (!root.O_checkForClash(x, O_gridY, false)) {
						if (afterThisStep.isEmpty()) {
							break;
						}

						// We might have a horizontal clash with something below
						WfStep leftBranch = afterThisStep.elementAt(0);
						if (!leftBranch.O_calculateGridX(root, x, false)) {
							break;
						}
					}
					
					// This X doesn't work for this branch.
					// Place this branch down to the right until we find a horizontal
					// position that works.
					x++;	// check next pos to the right.
				}
				
			} else if (root.O_checkForClash(x, O_gridY, false)) {
				return true;
				
			} else if (!afterThisStep.isEmpty()){
				WfStep leftBranch = afterThisStep.elementAt(0);
				if (leftBranch.O_calculateGridX(root, x, false)) {
					return true;
				}
			}
			
			// We've found a position for this step.
			O_gridX = x;
			O_gridHaveX = true;
			
			// Work out the Xs for any children on other branches
			x++;
			for (int i = 1; i < afterThisStep.size(); i++) {
				
				WfStep step = afterThisStep.elementAt(i);
				step.O_calculateGridX(root, x, true);
				x = step.O_gridX + 1;
			}
			
			return false;
		}

		


		
		// Check whether there's a clash at this X position between 
		// this step and the step on the same row to the left.
		private boolean O_checkForClash(int x, int y, boolean foundStepWithXAlready) {
			
			// Check for a X clash on this level.
			if (!foundStepWithXAlready) {
				
				// Haven't found one on this level yet
				if (O_gridHaveX) {
					// This step has an X. Carry on with checking
					return O_checkForClash(x, y, true);
				}
				
				// This step doesn't have an X yet, so we need to check the next down
				if (afterThisStep.isEmpty()) {
					return false;
				}
				
				// Check the next down
				WfStep leftChild = afterThisStep.elementAt(0);
				return leftChild.O_checkForClash(x, y, false);
			}
			
			
			// Rows below y cannot clash with row y.
			if (O_gridY > y) {
				// Survived the horizontal search, we're done
				return false;
			}
			
			// We're looking to see if there's a clash on the level we've started.
			if (O_gridX >= x && O_gridY == y) {
				// There's a clash with this step.
				return true;
			}
			
			// Have a go at any children that go down from here
			for (int i = 0; i < afterThisStep.size(); i++) {
				WfStep child = afterThisStep.elementAt(i);
				// A child with no X yet ends the search without a clash.
				if (!child.O_gridHaveX) {
					return false;
				}
				if (child.O_checkForClash(x, y, true)) {
					return true;
				}
			}
			
			return false;
		}
		
		
		public void O_gridReport() {
			O_logger.debug("Step " + getInternalName() + ": " + O_gridX + ", " + O_gridY);
		}

		public int O_getGridX() {
			return O_gridX;
		}
		
		public int O_getGridY() {
			return O_gridY;
		}
		
		
		
		
		
	@Override
	public String config_elementName() throws WfException {
		return "step";
	}

	/**
	 * Only the first entry with this name is removed. The before/after lists are not rebuilt here.
	 */
	public void removeDependency(String stepName) {
		for (int i = 0; i < dependencies.size(); i++) {
			String dep = dependencies.elementAt(i);
			if (dep.equals(stepName)) {
				dependencies.remove(dep);
				break;
			}
		}
	
	}
		
}
