package com.evnoria.xpc;

/**
 * An XPC object type stored in an XML database: a generated key, up to six index xpaths and a
 * fast-insert flag, as listed by XpcObjectPlugin. No configuration defines one at present, so
 * every value keeps its default.
 */
public class XdbEntityType extends XpcObject {

	/**
	 * Nothing here sets a value, so the defaults hold: no generated key, no fast insert, six empty
	 * index xpaths and no mandatory index.
	 */
	private boolean generatedKey = false;
	private boolean fastInsert = false;
	private String[] indexXpath = { "", "", "", "", "", "" };
	private boolean[] indexMandatory = new boolean[6];

	public boolean getGeneratedKey() {
		return generatedKey;
	}

	public boolean getFastInsert() {
		return fastInsert;
	}

	/**
	 * Index n reads entry n-1. Both arrays hold exactly six entries, one per getter.
	 */
	public String getIndex1Xpath() { return indexXpath[0]; }
	public String getIndex2Xpath() { return indexXpath[1]; }
	public String getIndex3Xpath() { return indexXpath[2]; }
	public String getIndex4Xpath() { return indexXpath[3]; }
	public String getIndex5Xpath() { return indexXpath[4]; }
	public String getIndex6Xpath() { return indexXpath[5]; }

	public boolean getIndex1Mandatory() { return indexMandatory[0]; }
	public boolean getIndex2Mandatory() { return indexMandatory[1]; }
	public boolean getIndex3Mandatory() { return indexMandatory[2]; }
	public boolean getIndex4Mandatory() { return indexMandatory[3]; }
	public boolean getIndex5Mandatory() { return indexMandatory[4]; }
	public boolean getIndex6Mandatory() { return indexMandatory[5]; }
}
