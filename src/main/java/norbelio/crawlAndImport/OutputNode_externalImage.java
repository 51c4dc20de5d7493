/*
 * Holds an image's file name and layout values and renders them as one image widget definition for
 * the wbd import output processor. It is a leaf that never accepts appended content, so a grid
 * cell holding it reports that it cannot append, and the caller moves to a new position instead.
 * Only OutputProcessor_wbdImport is supported.
 */
package norbelio.crawlAndImport;

import com.evnoria.data.XData;

public class OutputNode_externalImage extends OutputNodeProcessor {
	
	
	private String _imageFile;
	private String _width;
	private String _height;
	private String _align;
	private String _valign;


	public OutputNode_externalImage(String imageFile, String width, String height, String align, String valign) {
		_imageFile = imageFile;
		_width = width;
		_height = height;
		_align = align;
		_valign = valign;
	}
	
	/**
	 * Nothing can be appended to an image node.
	 */
	public boolean canAppend(OutputNodeProcessor node) {
		// Always false, so OutputNode_gridCell.canAppend returns false while this image is a
		// cell's content.
		return false;
	}
	
	/**
	 * Nothing can be appended to an image node.
	 * 
	 * @param node
	 */
	public boolean append(OutputNodeProcessor node) {
		return false;
	}
	
	public String getValue() {
		return _imageFile;
	}


	public String getWidgetDefinition(OutputProcessor op) throws CaiException {
		
		// Any other processor type throws CaiException naming its class.
		if (op instanceof OutputProcessor_wbdImport) {

			OutputProcessor_wbdImport op2 = (OutputProcessor_wbdImport) op;
			StringBuilder buf = new StringBuilder();
			
			
			buf.append("<widget>\n");
			buf.append("  <widgetClass>norbelio.wbd.ImageWidget</widgetClass>\n");
			buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
			buf.append("  <linkedWidget>toolbox.image</linkedWidget>\n");
			// The five stored values pass through XData.xmlFmt before going between the tags,
			// while the description is a fixed literal.
			buf.append("  <imageFile>" + XData.xmlFmt(_imageFile) + "</imageFile>\n");
			buf.append("  <width>" + XData.xmlFmt(_width) + "</width>\n");
			buf.append("  <height>" + XData.xmlFmt(_height) + "</height>\n");
			buf.append("  <align>" + XData.xmlFmt(_align) + "</align>\n");
			buf.append("  <valign>" + XData.xmlFmt(_valign) + "</valign>\n");
			buf.append("  <description>Image File</description>\n");
			buf.append("</widget>\n");
	
			return buf.toString();
		} else {
			throw new CaiException("Node cannot work with " + op.getClass().getName());
		}
	}

	/**
	 * Return a short value so we can tell what this node is for.
	 */
	public String toString() {
		return "{img:" + _imageFile + "}";
	}
}
