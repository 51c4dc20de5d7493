package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	Represents one allowable value for an attribute.
 */
public class DDAllowableValue implements Comparable<DDAllowableValue>
{
	static Logger logger = LoggerFactory.getLogger(DDAllowableValue.class);
	
	//
	//	Internal storage
	//
	private String property_value;
	private String property_description;
	private boolean property_hide;
	
	/**
	 * Shared counter giving each value created in this JVM a distinct id; it is not persisted, so
	 * ids change between runs.
	 */
	private static long nextId = 1;
	private long id;
	
	//=========================================================================
	//							Public interface
	//=========================================================================
	
	/**
	 * Create an allowable value from parsed XML file
	 * 
	 * @param node
	 * @throws RepositoryException
	 */
	public DDAllowableValue(XNodes node) throws RepositoryException
	{
		// Extract information from the XML node
		property_value = node.getText("value");
		property_description = node.getText("description");
		String hide = node.getText("hide");		// Y or N
		// Any text starting with Y in either case means hidden; anything else, empty included,
		// means visible.
		property_hide = hide.toUpperCase().startsWith("Y");
		
		// Give it a unique id
		id = nextId++;
	}

	/**
	 * Create a non-hidden allowable value with the desc blank.
	 * 
	 * @param value
	 */
	public DDAllowableValue(String value) 
	{
		property_value = value;
		property_description = "";
		property_hide = false;
		
		// Give it a unique id
		id = nextId++;
	}

	public String getValue() {
		return property_value;
	}

	public boolean getHidden() {
		return property_hide;
	}

	public String getDescription() {
		return property_description;
	}
	
	public long getId() {
		return id;
	}
	
	public void setHidden(boolean hidden) {
		property_hide = hidden;
	}
	
	public void setDescription(String description) {
		 property_description = description;
	}
	
	/**
	 * Orders by description only, so two different values with the same description compare as
	 * equal.
	 */
	public int compareTo(DDAllowableValue other){
		return property_description.compareTo(other.property_description);
	}
	

	/**
	 * Write the allowable value to an XML file.
	 * 
	 * @param pw
	 * @return
	 */
	protected boolean writeXml(PrintWriter pw)
	{
		boolean isOutput = false;
		// True if any element was written; all five writes run, since non-short-circuit OR
		// evaluates each one.
		isOutput |= DDSavableAsFile.writeXml(pw, 2, "<allowableValue>");
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "value", property_value);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "description", property_description);
		// Writes the flag as Y or N, which the XML constructor reads back.
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "hide", property_hide?"Y":"N");
		isOutput |= DDSavableAsFile.writeXml(pw, 2, "</allowableValue>");
		return isOutput;
	}
	
	/**
	 * Return a string for debugging.
	 */
	public String toString()
	{
		String hideStr = property_hide ? " (HIDDEN)" : "";
		return "Allowable value["+property_value+"="+property_description+ hideStr+"]";
	}
}
