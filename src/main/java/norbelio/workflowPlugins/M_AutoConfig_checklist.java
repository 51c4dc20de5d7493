/*
 * Turns a definition into a checklist. It first makes sure a layout helper exists, then adds a
 * hidden-referenced checkbox to each step, stopping at the first step that already has a monitor.
 * If no monitor was found, it appends a complete step. That step depends on every step that got a
 * checkbox, shows a stamp image, and has two multipleDependency monitors, one in mode all and one
 * in notAll, whose actions set the step and workflow values to done or to -.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;
import java.util.Vector;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_AutoConfig_checklist extends WfAutoConfig
{
    public M_AutoConfig_checklist(WfDefinition workflowDefinition, WfNode parent)
    {
        super(workflowDefinition, parent);
        element_register("stampImage", "Image file for stamp", null);
    }
    
    public boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException
    {

		String stampImage = getValue("stampImage");
		// An unset stampImage element falls back to the fixed example stamp path.
		if (stampImage.equals("")) {
		    stampImage = "/ttsvr/images/workflow/examples/completeStamp.gif";
		}
        WfStep step;
        String xml;
        
        /*
         * Ensure we have a layout helper.
         */
        WfDefinition definition = getDefinition();
        // Checking the count first means the helper is added only when the definition has none.
        if (definition.numChildren(WfLayoutHelper.class) == 0) {
        	
            xml = "<layoutHelper>"
            	+"checkbox1</layoutHelper>";
            WfNode helper = definition.getNodeDependingUponType(definition, new XData(xml), "layoutHelper");
            definition.load_addChild(helper, false);
        }

        /*
         * Add a checkbox to each step, until a step with a monitor is found.
         */
        Enumeration e = definition.getSteps();
        boolean foundMonitor = false;
        Vector<String> stepNames = new Vector<String>();
        while (e.hasMoreElements()) {
            step = (WfStep) e.nextElement();
            
            /*
             * If already has a monitor, use as is
             */
            Enumeration e2 = step.getChildren();
            // break leaves only this inner scan; foundMonitor is never reset, so this step and
            // every later one get no checkbox.
            while (e2.hasMoreElements()) {
                WfNode node = (WfNode) e2.nextElement();
                if (node instanceof WfMonitor) {
                    foundMonitor = true;
                    break;
                }
            }
            if (!foundMonitor) {
            	
            	// - See if it should be automatically handled
				String auto = step.getValue("auto");
				// Case-insensitive prefix test: auto values like No or n skip the step, which also
				// keeps it out of the complete step's dependencies.
				if (auto.toUpperCase().startsWith("N")) {
					continue;
				}

				// - add a checkbox
	            String left = definition.getLayoutTip("checkboxLeft");
	            // The position comes from the definition's checkboxLeft and checkboxTop layout
	            // tips, placed as-is into the control XML.
	            String top  = definition.getLayoutTip("checkboxTop");
				XData controlSpec = new XData(
						"<control>\n"
						+" <type>checkbox</type>\n"
						+" <reference>hidden_"+ step.getHtmlName() +"</reference>\n"
						+" <left>"+ left +"</left>\n"
						+" <top>"+ top +"</top>\n"
						+"</control>\n");
				WfNode control = definition.getNodeDependingUponType(step, controlSpec, "control");
				step.load_addChild(control, true);
            	
            	// - Save the step name so we can add a dependency to it later.
                stepNames.add(step.getInternalName());
            }
        }
        
        /*
         * If no monitor was found, add a step to mark the process complete.
         */
        if (!foundMonitor) {
            // One dependency is added per saved step name. If every step was skipped, for example
            // because all are auto N, the step gets no dependencies at all.
            xml = "<step>"
            	+"\t<name>complete</name>";
            
            // - Add all the dependencies
            Enumeration e2 = stepNames.elements();
            while (e2.hasMoreElements()) {
            	String name = (String) e2.nextElement();
                xml += "\t<dependency>"+ name +"</dependency>\n";
            }
        	xml +="\t<control>\n"
        	    +"\t\t<type>image</type>\n"
        	    +"\t\t<enabled>always</enabled>\n"
        	    +"\t\t<option>\n"
        	    +"\t\t\t<value>done</value>\n"
        	    +"\t\t\t<image>"+ stampImage +"</image>\n"
        	    +"\t\t</option>\n"
        	    +"\t\t<left>130</left>\n"
        	    +"\t\t<top>160</top>\n"
        	    +"\t</control>\n"
        	    +"\t<monitor>\n"
        	    +"\t\t<type>multipleDependency</type>\n"
        	    +"\t\t<mode>all</mode>\n"
        	    +"\t\t<action>\n"
        	    +"\t\t\t<type>setStepValue</type>\n"
        	    +"\t\t\t<value>done</value>\n"
        	    +"\t\t</action>\n"
        	    +"\t\t<action>\n"
        	    +"\t\t\t<type>setValue</type>\n"
        	    +"\t\t\t<value>done</value>\n"
        	    +"\t\t</action>\n"
        	    +"\t</monitor>\n"
        	    +"\t<monitor>\n"
        	    +"\t\t<type>multipleDependency</type>\n"
        	    +"\t\t<mode>notAll</mode>\n"
        	    +"\t\t<action>\n"
        	    +"\t\t\t<type>setStepValue</type>\n"
        	    +"\t\t\t<value>-</value>\n"
				+"\t\t</action>\n"
        	    +"\t\t<action>\n"
        	    +"\t\t\t<type>setValue</type>\n"
        	    +"\t\t\t<value>-</value>\n"
				+"\t\t</action>\n"
        	    +"\t</monitor>\n"
        	    +"</step>\n";
        	WfDefinition def = getDefinition();
    		step = new WfStep(def, def);
    		// The new step has the definition as both its definition and its parent, and it is
    		// parsed against the instance's workflow before load_addStep registers it.
    		step.load_parseDefinition(definition, workflow.getWorkflow(), new XData(xml));
    	    definition.load_addStep(step);
        }
        // Returns false on every path.
        return false;
    }
}
