package com.norbelio.domXml;

import org.w3c.dom.Document;

/**
 * The DOM view of an XD: its parsed document.
 */
public class DomXml {

	private final Document document;

	/**
	 * Keeps the document itself, not a copy, so changes through either reference are shared.
	 */
	public DomXml(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
