/*
 * Holds one attribute record in public fields that callers read and set directly, together with a
 * way to turn it into request XML and back. An item can start with empty-string or null string
 * fields, be filled from values, be copied from another item, or be parsed from a DOM node or from
 * XNodes. GetXpcBody writes one element per field that is set, and GetXpcXml wraps that body in an
 * xpc envelope. The element names read by both parsing constructors are the same ones GetXpcBody
 * writes, so its output parses back by name. The order of the elements does not matter to either
 * parser.
 */
package norbelio.attributes;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttributeItem {
	/**
	 * -1 means unset. GetXpcBody leaves out coAttributesLink while this is -1, and it does the
	 * same for parent_attr_link, row_id, seq_id and version.
	 */
	public int attr_link = -1;
	public int parent_attr_link = -1;
	/**
	 * Empty-string defaults still produce an empty element in GetXpcBody, because only null
	 * strings are left out.
	 */
	public String item_type = "";
	public String item_key = "";
	public String attr_name = "";
	public String attr_value = "";
	public String data_type = "";
	public String link_type = "";
	public String options = "";
	public int row_id = -1;
	public int seq_id = -1;
	public String attr_name_alt_lang = "";
	public String attr_value_alt_lang = "";
	public int version = -1;
	/**
	 * While this is null, GetXpcBody writes no dateUpdated element.
	 */
	public Date date_updated = null;

	/**
	 * Only the Node constructor sets these. The XNodes constructor logs a failure but leaves
	 * bolError false.
	 */
	public boolean bolError = false;
	public String strError = "";

	/**
	 * GetDeltaByAttrValue in AttributeItemList sets this to 1 or -1. The copy constructor carries
	 * it over, but GetXpcBody never writes it.
	 */
	public int sign = 0; // +1=Add; 0=No change; -1=Subtract
	static Logger logger = LoggerFactory.getLogger(AttributeItem.class);

	public AttributeItem() {
	}
	
	
	/**
	 * With true, all nine string fields start as null, so GetXpcBody emits only the strings a
	 * caller sets afterwards. For example, setting just attr_value and attr_link = 5 yields a
	 * coAttributesLink element and an attrValue element.
	 */
	public AttributeItem(boolean bolNullStrings) {
		if (bolNullStrings) {
			this.item_type = null;
			this.item_key = null;
			this.attr_name = null;
			this.attr_value = null;
			this.data_type = null;
			this.link_type = null;
			this.options = null;
			this.attr_name_alt_lang = null;
			this.attr_value_alt_lang = null;
		}
	}
	
	
	/**
	 * Neither sign nor the error fields are parameters, so sign stays 0 and bolError stays false.
	 */
	public AttributeItem(int attr_link, int parent_attr_link, String item_type, String item_key,
			 String attr_name, String attr_value, String data_type,
			 String link_type, String options, int row_id, int seq_id,
			 String attr_name_alt_lang, String attr_value_alt_lang, int version,
			 Date date_updated) {
		this.attr_link = attr_link;
		this.parent_attr_link = parent_attr_link;
		this.item_type = item_type;
		this.item_key = item_key;
		this.attr_name = attr_name;
		this.attr_value = attr_value;
		this.data_type = data_type;
		this.link_type = link_type;
		this.attr_name = attr_name;
		this.attr_value = attr_value;
		this.data_type = data_type;
		this.link_type = link_type;
		this.options = options;
		this.row_id = row_id;
		this.seq_id = seq_id;
		this.attr_name_alt_lang = attr_name_alt_lang;
		this.attr_value_alt_lang = attr_value_alt_lang;
		this.version = version;
		this.date_updated = date_updated;
	}

	
	/*
	 * Class constructor
	 * =====================================================================
	 */
	public AttributeItem(AttributeItem objItem) {
		// The copy points at the same Date object as the source, so a change made through one
		// date_updated shows in the other. bolError and strError are not copied.
		this.attr_link = objItem.attr_link;
		this.parent_attr_link = objItem.parent_attr_link;
		this.item_type = objItem.item_type;
		this.item_key = objItem.item_key;
		this.attr_name = objItem.attr_name;
		this.attr_value = objItem.attr_value;
		this.data_type = objItem.data_type;
		this.link_type = objItem.link_type;
		this.attr_name = objItem.attr_name;
		this.attr_value = objItem.attr_value;
		this.data_type = objItem.data_type;
		this.link_type = objItem.link_type;
		this.options = objItem.options;
		this.row_id = objItem.row_id;
		this.seq_id = objItem.seq_id;
		this.attr_name_alt_lang = objItem.attr_name_alt_lang;
		this.attr_value_alt_lang = objItem.attr_value_alt_lang;
		this.version = objItem.version;
		this.date_updated = objItem.date_updated;
		this.sign = objItem.sign;
	} // End of constructor


	/*
	 * Class constructor
	 * =====================================================================
	 */
	public AttributeItem(Node objNode) {
		// Any exception ends the parse and sets bolError and strError, so later child elements are skipped and keep
		// their defaults. This happens, for example, with an empty element such as <itemType/>,
		// whose getFirstChild() is null.
		try {
			/*
			 * STEP 1 - Retrieve objNodes of NodeList of Element
			 * --------------------------------------------------------------
			 */
			NodeList objNodes = objNode.getChildNodes();
			// Only direct children are scanned, with no recursion. Text nodes such as whitespace
			// and comments are skipped by the ELEMENT_NODE test.
			for (int intCtr = 0; intCtr < objNodes.getLength(); intCtr++) {
				Node objChildNode = objNodes.item(intCtr);
				if (objChildNode.getNodeType() == Node.ELEMENT_NODE) {
					if (objChildNode.getNodeName().equals("coAttributesLink")) {
						// The value is the text of the element's first child, and -1 is passed to
						// GetInt as the fallback.
						this.attr_link = MiscFunctions.GetInt(objChildNode
								.getFirstChild().getNodeValue(), -1);
					} else if (objChildNode.getNodeName().equals(
							"parentAttrLink")) {
						this.parent_attr_link = MiscFunctions.GetInt(objChildNode
								.getFirstChild().getNodeValue(), -1);
					} else if (objChildNode.getNodeName().equals("itemType")) {
						this.item_type = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("itemKey")) {
						this.item_key = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("attrName")) {
						this.attr_name = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("attrValue")) {
						this.attr_value = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("dataType")) {
						this.data_type = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("linkType")) {
						this.link_type = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("options")) {
						this.options = objChildNode.getFirstChild()
							.getNodeValue();
					} else if (objChildNode.getNodeName().equals("rowId")) {
						this.row_id = MiscFunctions.GetInt(objChildNode
								.getFirstChild().getNodeValue(), -1);
					} else if (objChildNode.getNodeName().equals("seqId")) {
						this.seq_id = MiscFunctions.GetInt(objChildNode
								.getFirstChild().getNodeValue(), -1);
					} else if (objChildNode.getNodeName()
							.equals("attrNameAltLang")) {
						this.attr_name_alt_lang = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals(
							"attrValueAltLang")) {
						this.attr_value_alt_lang = objChildNode.getFirstChild()
								.getNodeValue();
					} else if (objChildNode.getNodeName().equals("version")) {
						this.version = MiscFunctions.GetInt(objChildNode.getFirstChild().getNodeValue(), -1);
					} else if (objChildNode.getNodeName().equals("dateUpdated")) {
						// The text is read with the pattern yyyy/MM/dd, and null is the fallback.
						this.date_updated = MiscFunctions.GetDate(objChildNode.getFirstChild()
								.getNodeValue(), "yyyy/MM/dd", null);
					} else {
						// An unknown element is only logged, and parsing carries on with the next
						// child.
						logger.warn("AttributeItem:Constructor:Element not yet supported:"
								+ objChildNode.getNodeName());
					}
				}
			}

		} catch (Exception ex) {
			this.bolError = true;
			this.strError = ex.toString();
			logger.error("Exception", ex);
		}
		
	} // End of constructor


	/*
	 * Class constructor
	 * =====================================================================
	 */
	public AttributeItem(XNodes objXNodes) {
		try {
			// Each field is fetched by element name in a fixed order. If an exception is thrown,
			// the fields assigned before it keep their values, the later ones keep their defaults,
			// and nothing marks the item as failed.
			this.attr_link =  MiscFunctions.GetInt(objXNodes
					.getText("coAttributesLink"), -1);;
			this.parent_attr_link = MiscFunctions.GetInt(objXNodes
					.getText("parentAttrLink"), -1);
			this.item_type =  objXNodes
					.getText("itemType");
			this.item_key =  objXNodes
			.getText("itemKey");
			this.attr_name =  objXNodes
			.getText("attrName");
			this.attr_value =  objXNodes
			.getText("attrValue");
			this.attr_name_alt_lang =  objXNodes
			.getText("attrNameAltLang");
			this.attr_value_alt_lang =  objXNodes
			.getText("attrValueAltLang");
			this.data_type =  objXNodes
			.getText("dataType");
			this.link_type =  objXNodes
			.getText("linkType");
			this.options =  objXNodes
			.getText("options");
			this.row_id =  MiscFunctions.GetInt(objXNodes
					.getText("rowId"), -1);
			this.seq_id =  MiscFunctions.GetInt(objXNodes
					.getText("seqId"), -1);
			// date_updated is read before version, so a failure while reading the date also leaves
			// version at -1.
			this.date_updated =  MiscFunctions.GetDate(objXNodes
					.getText("dateUpdated"), "yyyy/MM/dd", null);
			this.version = MiscFunctions.GetInt(objXNodes
					.getText("version"), -1);
			

		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
	} // End of constructor


	// ********** STATIC METHODS **********



	/*
	 * Member: Clone
	 * ============================================================================
	 *
	 */
	public static AttributeItem Clone(AttributeItem objItem) {
		// Same result as the instance Clone: a new item built by the copy constructor.
		AttributeItem objClonedItem = new AttributeItem(objItem);
		return objClonedItem;
	} // End of method



	// ********** MEMBER METHODS **********


	/*
	 * Member: Clone
	 * ============================================================================
	 *
	 */
	public AttributeItem Clone() {
		AttributeItem objClonedItem = new AttributeItem(this);
		return objClonedItem;
	} // End of method


	/*
	 * fldn: GetXpcBody
	 * ===============================================================================
	 *
	 */
	public static String GetXpcBody(AttributeItem objItem) {
		// Each field becomes one line indented by two tabs and ending in a newline. String values
		// go through XData.xmlFmt, while ints and the date are written as they are. A default item
		// with attr_link = 5 gives a coAttributesLink line holding 5, then nine empty string
		// elements, and no rowId, seqId, version or dateUpdated line.
		String strXpcBody = "";
		if (objItem.attr_link != -1) strXpcBody += "\t\t<coAttributesLink>" + objItem.attr_link + "</coAttributesLink>" + "\n";
		if (objItem.parent_attr_link != -1) strXpcBody += "\t\t<parentAttrLink>" + objItem.parent_attr_link + "</parentAttrLink>" + "\n";
		if (objItem.item_type != null) strXpcBody += "\t\t<itemType>" + XData.xmlFmt(objItem.item_type) + "</itemType>" + "\n";
		if (objItem.item_key != null) strXpcBody += "\t\t<itemKey>" + XData.xmlFmt(objItem.item_key) + "</itemKey>" + "\n";
		if (objItem.attr_name != null) strXpcBody += "\t\t<attrName>" + XData.xmlFmt(objItem.attr_name) + "</attrName>" + "\n";
		if (objItem.attr_value != null) strXpcBody += "\t\t<attrValue>" + XData.xmlFmt(objItem.attr_value) + "</attrValue>" + "\n";
		if (objItem.attr_name_alt_lang != null) strXpcBody += "\t\t<attrNameAltLang>" + XData.xmlFmt(objItem.attr_name_alt_lang) + "</attrNameAltLang>" + "\n";
		if (objItem.attr_value_alt_lang != null) strXpcBody += "\t\t<attrValueAltLang>" + XData.xmlFmt(objItem.attr_value_alt_lang) + "</attrValueAltLang>" + "\n";
		if (objItem.data_type != null) strXpcBody += "\t\t<dataType>" + XData.xmlFmt(objItem.data_type) + "</dataType>" + "\n";
		if (objItem.link_type != null) strXpcBody += "\t\t<linkType>" + XData.xmlFmt(objItem.link_type) + "</linkType>" + "\n";
		if (objItem.options != null) strXpcBody += "\t\t<options>" + XData.xmlFmt(objItem.options) + "</options>" + "\n";
		if (objItem.row_id != -1) strXpcBody += "\t\t<rowId>" + objItem.row_id + "</rowId>" + "\n";
		if (objItem.seq_id != -1) strXpcBody += "\t\t<seqId>" + objItem.seq_id + "</seqId>" + "\n" ;
		if (objItem.version != -1) strXpcBody += "\t\t<version>" + objItem.version + "</version>" + "\n" ;
		// The date is formatted by MiscFunctions.GetDateString, not by the yyyy/MM/dd pattern the
		// parsers use.
		if (objItem.date_updated != null) strXpcBody += "\t\t<dateUpdated>" + MiscFunctions.GetDateString(objItem.date_updated) + "</dateUpdated>" + "\n" ;
		return strXpcBody;
	} // End of method


	/*
	 * fldn: GetXpcXml
	 * ===============================================================================
	 *
	 */
	public static String GetXpcXml(AttributeItem objItem, String strMethod) {
		// The body sits inside a single phinza.D.coAttributes element whose method attribute is
		// strMethod, and that element is wrapped in an xpc root. Each tag line is indented two
		// spaces and ends in a newline, except the closing xpc tag.
		String strName = "phinza.D.coAttributes";
		String strXml = "<xpc>" + "\n" +
			"  <" + strName + " method=\"" + strMethod + "\">" + "\n" +
			GetXpcBody(objItem) +
			"  </" + strName + ">" + "\n" +
			"</xpc>";
		return strXml;
	} // End of method

} // End of class
