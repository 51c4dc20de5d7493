package norbelio.misc;

import com.evnoria.data.XData;

import java.util.Vector;

/**
 * Buttons to show on each row (type 202) or as links (type 203) of a list built by
 * ServletUiModule.listFieldDefinition / entityFieldDefinition.
 */
public class ButtonList
{
	/** A button on each row of a list. */
	public static final int ROW_BUTTON = 202;
	/** A button linking to another module. */
	public static final int LINK_BUTTON = 203;

	static class Button
	{
		int type;
		String name;
		String callback;
		String javascript;
		String label;
	}

	private Vector<Button> buttons = new Vector<Button>();
	private boolean alignRight = false;

	public ButtonList()
	{
	}

	public void add(int type, String name, String callback)
	{
		add(type, name, callback, null);
	}

	/**
	 * @param javascript
	 *            the body of the callback function, or null if the page defines it
	 */
	public void add(int type, String name, String callback, String javascript)
	{
		Button b = new Button();
		b.type = type;
		b.name = name;
		b.callback = callback;
		b.javascript = javascript;
		// The label is the name until setLabel changes it.
		b.label = name;
		buttons.add(b);
	}

	/**
	 * Label the button added last.
	 */
	public void setLabel(String label)
	{
		// With no buttons yet, the label is dropped.
		if (!buttons.isEmpty()) {
			buttons.lastElement().label = label;
		}
	}

	/**
	 * Show the buttons on the right.
	 */
	public void alignRight()
	{
		alignRight = true;
	}

	public int size()
	{
		return buttons.size();
	}

	/**
	 * The buttons as &lt;button&gt; elements (type, name, label, callback, javascript), for a
	 * field definition.
	 */
	public String toXml()
	{
		StringBuffer xml = new StringBuffer();
		for (Button b : buttons) {
			xml.append("  <button>\n");
			// Any type other than 203 is written as "row".
			xml.append("    <type>" + (b.type == LINK_BUTTON ? "link" : "row") + "</type>\n");
			xml.append("    <name>" + XData.xmlFmt(b.name) + "</name>\n");
			xml.append("    <label>" + XData.xmlFmt(b.label) + "</label>\n");
			// A null callback or javascript leaves its element out.
			if (b.callback != null) {
				xml.append("    <callback>" + XData.xmlFmt(b.callback) + "</callback>\n");
			}
			if (b.javascript != null) {
				xml.append("    <javascript>" + XData.xmlFmt(b.javascript) + "</javascript>\n");
			}
			// alignRight is read here, so it applies to every button, including those added before
			// alignRight() was called.
			if (alignRight) {
				xml.append("    <align>right</align>\n");
			}
			xml.append("  </button>\n");
		}
		return xml.toString();
	}
}
