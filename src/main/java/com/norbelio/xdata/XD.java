package com.norbelio.xdata;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.norbelio.domXml.DomXml;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * An XML document passed to and from XD services. Its views are reached by name through
 * getSelector; the one the callers use is "xml-dom" (a DomXml).
 */
public class XD {

	private final XData data;

	/** A document from XML text, parsed when its DOM view is first asked for. */
	public XD(String xml) {
		data = new XData(xml);
	}

	public XD(InputStream is) throws XDException {
		try {
			data = new XData(is);
		} catch (XDataException e) {
			// XDataException is wrapped so that callers deal only with XDException.
			throw new XDException(e);
		}
	}

	/** A document holding a copy of the element as its root. */
	public XD(Element element) throws XDException {
		try {
			data = new XData(element);
		} catch (XDataException e) {
			throw new XDException(e);
		}
	}

	/**
	 * The view with that name: "xml-dom" gives a DomXml; others give null.
	 *
	 * @throws XDException when the XML is bad
	 */
	public Object getSelector(String name) throws XDException {
		// Any other name, even "xml-dom" in another case, gives null rather than an error; a null
		// name throws.
		if (!name.equals("xml-dom")) {
			return null;
		}
		try {
			// Builds a new DomXml on each call; bad text given to the String constructor fails
			// here, not at construction.
			return new DomXml(data.getDocument());
		} catch (XDataException e) {
			throw new XDException(e);
		}
	}
}
