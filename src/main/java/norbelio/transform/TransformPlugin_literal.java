package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The processing of a /phinza/transform definition document that
 * includes a &lt;literal&gt; tag.
 * 
 */
public class TransformPlugin_literal implements TransformPlugin {


	public String transform(XNodes def,TransformParams files)
	throws TransformException {

		XNodes rows,fields;
		int row,col;
		try {
			/*
			 * This plugin is a source, hence takes no inputs.
			 */
			// Get the list of column names, which will be used to
			// create the TransformData object.
			rows = def.getNodes("./row");
			// The Hashtable collects the union of tag names across all rows, so a column can exist
			// even though some rows lack that field. Its enumeration order is unspecified, so
			// column order is not the document order.
			Hashtable<String,String> columnNames = new Hashtable<String,String>();
			while (rows.next()) {
				fields = rows.getNodes("./*");
				while (fields.next()) {
					String name = fields.getCurrentTagName();
					columnNames.put(name,"-");	
				}
			}
			Enumeration<String> keys = columnNames.keys();
			Vector<String> columnNameList = new Vector<String>();
			while (keys.hasMoreElements()) {
				columnNameList.add(keys.nextElement());
			}
			TransformData newData = new TransformData(columnNameList);
			
			// Now copy all data fields defined to the correct columns
			row = 0;
			// Rewinds the row list, which the first pass left exhausted.
			rows.first();
			while (rows.next()) {
				fields = rows.getNodes("./*");
				while (fields.next()) {
					String name = fields.getCurrentTagName();
					String value = fields.getText(".");
					col = newData.getColumnNo(name);
					newData.setValue(row,col,value);
				}
				row++;
			}
			
			// That's all. Save the transformed data in the output.
			files.outputs[0] = newData;
			return "done";
			
		} catch (XDataException e) {
			throw new TransformException("<copy> error: " + e.toString());
		}
	}

}
