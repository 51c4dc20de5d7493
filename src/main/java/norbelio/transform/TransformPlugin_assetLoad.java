/*
 * Reads a table of asset rows, checks each row against the document server and, for rows that
 * pass, writes a set of linked records, then sorts every row into an updates output or an errors
 * output. transform finds all fourteen input columns, logs in once, and passes that single Xpc
 * handle to loadAsset for each row. It sends each row by whether the returned message starts with
 * "Error:". loadAsset runs every lookup first and gathers all problems, and writes only when none
 * were found. The serialized item is written first because its returned link is the key for the
 * barcode, network, location and attribute records.
 */
package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Date;
import java.sql.Time;

import norbelio.misc.TtConfig;

public class TransformPlugin_assetLoad implements TransformPlugin {
	
	/**
	 * Written as createdBy on the barcode record and as movedBy on the location record.
	 */
	private static final String TRANSFORM_NAME = "assetLoad";
	/**
	 * Inserted into the location record's documentType without going through XData.xmlFmt.
	 */
	private static final String DOCUMENT_TYPE = "asset";
	/**
	 * Inserted into the location record's movementPlan without going through XData.xmlFmt.
	 */
	private static final String MOVEMENT_PLAN = "current";

	/**
	 * Returns "done" after every row has been handled. A missing input column throws before the
	 * login or any server call, so a wrongly shaped file writes nothing. Output slot 0 receives
	 * updates and slot 1 receives errors, so files.outputs must already have at least two slots.
	 */
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {
		
		// Get the input data
		TransformData data = files.inputs[0];
		
		// Create the output objects
		String[] outputColumns = {
				"Item No", "Serial Number", "Serial Asset Group", "Asset Number",
				"Model Number", "Location", "U-Pos", "Barcode",
				"Host name", "IP Address", "MAC Address",
				"Remark", "BANK_AssetNo", "AIS_AssetNo", "Result"};
		// Both outputs share the fourteen input columns plus a final "Result" column, which holds
		// the message from loadAsset.
		TransformData updates = new TransformData(outputColumns);
		TransformData errors = new TransformData(outputColumns);
		files.outputs[0] = updates;
		files.outputs[1] = errors;
		// Each counter is the next free row in its own output, so each output fills densely
		// whatever the input row number was.
		int errorCnt = 0, updateCnt = 0;

		
		// Find the required column numbers in the input file.
		int itemNoCol = data.getColumnNo("Item No");
		// A negative column number means the header is absent. The checks stop at the first
		// missing name, so a file lacking several columns reports only one per run.
		if(itemNoCol<0) {
			throw new TransformException("missing input column 'Item No'");
		}
		int serialNumberCol = data.getColumnNo("Serial Number");
		if(serialNumberCol<0) {
			throw new TransformException("missing input column 'Serial Number'");
		}
		int serialAssetGroupCol = data.getColumnNo("Serial Asset Group");
		if(serialAssetGroupCol<0) {
			throw new TransformException("missing input column 'Serial Asset Group'");
		}
		int assetNumberCol = data.getColumnNo("Asset Number");
		if(assetNumberCol<0) {
			throw new TransformException("missing input column 'Asset Number'");
		}
		int modelNumberCol = data.getColumnNo("Model Number");
		if(modelNumberCol<0) {
			throw new TransformException("missing input column 'Model Number'");
		}		
		int locationCol = data.getColumnNo("Location");
		if(locationCol<0) {
			throw new TransformException("missing input column 'Location'");
		}
		int uPosCol = data.getColumnNo("U-Pos");
		if(uPosCol<0) {
			throw new TransformException("missing input column 'U-Pos'");
		}
		int barcodeCol = data.getColumnNo("Barcode");
		if(barcodeCol<0) {
			throw new TransformException("missing input column 'Barcode'");
		}
		int hostnameCol = data.getColumnNo("Host name");
		if(hostnameCol<0) {
			throw new TransformException("missing input column 'Host name'");
		}
		int ipAddressCol = data.getColumnNo("IP Address");
		if(ipAddressCol<0) {
			throw new TransformException("missing input column 'IP Address'");
		}
		int macAddressCol = data.getColumnNo("MAC Address");
		if(macAddressCol<0) {
			throw new TransformException("missing input column 'MAC Address'");
		}
		int remarkCol = data.getColumnNo("Remark");
		if(remarkCol<0) {
			throw new TransformException("missing input column 'Remark'");
		}
		int bankAssetNoCol = data.getColumnNo("BANK_AssetNo");
		if(bankAssetNoCol<0) {
			throw new TransformException("missing input column 'BANK_AssetNo'");
		}
		int aisAssetNoCol = data.getColumnNo("AIS_AssetNo");
		if(aisAssetNoCol<0) {
			throw new TransformException("missing input column 'AIS_AssetNo'");
		}
		
		// Set up an XPC handle, for calls to the Document Server.
		Xpc xpc;
		// The login happens once per run, and every loadAsset call reuses this handle.
		try {
			XpcSecurity details = XpcLogin.login("norbelio.admin", TtConfig.getInternalLoginName(), TtConfig.getInternalLoginPassword());
			xpc = new Xpc(details);
		} catch(EvnoriaException e) {
			// A login failure stops the run before any row is read.
			throw new TransformException("Could not get security details and XPC handle: " + e);
		}


		// Load each row from the input data
		for(int i = 0; i < data.getNumRows(); i++) {
			
	        // Extract the data.
			String itemNo = data.getString(i,itemNoCol);
			String serialNumber = data.getString(i,serialNumberCol);
			String serialAssetGroup = data.getString(i,serialAssetGroupCol);
			String assetNumber = data.getString(i,assetNumberCol);
			String modelNumber = data.getString(i,modelNumberCol);
			String location = data.getString(i,locationCol);
			String uPos = data.getString(i,uPosCol);
			String barcode = data.getString(i,barcodeCol);
			String hostname = data.getString(i,hostnameCol);
			String ipAddress = data.getString(i,ipAddressCol);
			String macAddress = data.getString(i,macAddressCol);
			String remark = data.getString(i,remarkCol);
			String bankAssetNo = data.getString(i,bankAssetNoCol);
			String aisAssetNo = data.getString(i,aisAssetNoCol);
			
			System.out.println("->"
				+ "itemNoCol=" + itemNo + "\n"
				+ "serialNumberCol=" + serialNumber + "\n"
				+ "serialAssetGroupCol=" + serialAssetGroup + "\n"
				+ "assetNumberCol=" + assetNumber + "\n"
				+ "modelNumberCol=" + modelNumber + "\n"
				+ "locationCol=" + location + "\n"
				+ "uPosCol=" + uPos + "\n"
				+ "barcodeCol=" + barcode + "\n"
				+ "hostnameCol=" + hostname + "\n"
				+ "ipAddressCol=" + ipAddress + "\n"
				+ "macAddressCol=" + macAddress + "\n"
				+ "remarkCol=" + remark + "\n"
				+ "bankAssetNoCol=" + bankAssetNo + "\n"
				+ "aisAssetNoCol=" + aisAssetNo + "\n");
			
			// Attempt to load the asset to the database.
			String result = loadAsset(xpc, itemNo, serialNumber, serialAssetGroup, assetNumber, modelNumber, location, uPos, barcode, hostname, ipAddress, macAddress, remark, bankAssetNo, aisAssetNo);
			// loadAsset ends each validation message with "\n". Only the trailing newlines are
			// removed, so "Error: Item No is missing\nError: Barcode is missing\n" is stored as
			// "Error: Item No is missing\nError: Barcode is missing".
			while(result.endsWith("\n")) {
				result = result.substring(0, result.length() - 1);
			}

			// Write the data into the appropriate file (updates or errors)
			if (result.startsWith("Error:")) {
				// The order of these writes must match outputColumns, because col simply counts up
				// from 0 to 14.
				int col = 0;
				errors.setValue(errorCnt, col++, itemNo);
				errors.setValue(errorCnt, col++, serialNumber);
				errors.setValue(errorCnt, col++, serialAssetGroup);
				errors.setValue(errorCnt, col++, assetNumber);
				errors.setValue(errorCnt, col++, modelNumber);
				errors.setValue(errorCnt, col++, location);
				errors.setValue(errorCnt, col++, uPos);
				errors.setValue(errorCnt, col++, barcode);
				errors.setValue(errorCnt, col++, hostname);
				errors.setValue(errorCnt, col++, ipAddress);
				errors.setValue(errorCnt, col++, macAddress);
				errors.setValue(errorCnt, col++, remark);
				errors.setValue(errorCnt, col++, bankAssetNo);
				errors.setValue(errorCnt, col++, aisAssetNo);
				errors.setValue(errorCnt, col++, result);
				errorCnt++;
			} else if (!result.trim().equals("")) {
				// Only a non-blank message is written here. loadAsset returns either its error
				// text or "Loaded asset '...'", or it throws.
				int col = 0;
				updates.setValue(updateCnt, col++, itemNo);
				updates.setValue(updateCnt, col++, serialNumber);
				updates.setValue(updateCnt, col++, serialAssetGroup);
				updates.setValue(updateCnt, col++, assetNumber);
				updates.setValue(updateCnt, col++, modelNumber);
				updates.setValue(updateCnt, col++, location);
				updates.setValue(updateCnt, col++, uPos);
				updates.setValue(updateCnt, col++, barcode);
				updates.setValue(updateCnt, col++, hostname);
				updates.setValue(updateCnt, col++, ipAddress);
				updates.setValue(updateCnt, col++, macAddress);
				updates.setValue(updateCnt, col++, remark);
				updates.setValue(updateCnt, col++, bankAssetNo);
				updates.setValue(updateCnt, col++, aisAssetNo);
				updates.setValue(updateCnt, col++, result);
				updateCnt++;
			}
		}
		
		// Don't output empty files
		if (updateCnt == 0) {
			// An output is set to null only after the loop, because the row counts are final only
			// then.
			files.outputs[0] = null;
		}
		if (errorCnt == 0) {
			files.outputs[1] = null;
		}
		return "done";
	}
	
	/**
	 * Attempt to load an asset to the database.
	 * 
	 * @return the validation messages (each starting "Error:"), or a message saying the asset was loaded
	 * @throws TransformException
	 */
	private String loadAsset(Xpc xpc, String itemNo, String serialNumber, String serialAssetGroup, String assetNumber,
			String modelNumber, String location, String uPos, String barcode, String hostname,
			String ipAddress, String macAddress, String remark, String bankAssetNo, String aisAssetNo) throws TransformException {
		
		// Any EvnoriaException from a lookup or a write becomes a TransformException. That stops
		// transform for the rest of the input, and nothing here undoes records already written for
		// earlier rows or earlier steps of this row.
		try {
			// Every failed check adds one "Error: ...\n" line, so one row can report several
			// problems. transform looks only at the first prefix.
			String message = "";
			String entityName;
			String xml;
			XData result;
			
			// ----------------------------------------
			// Validate the passed in data
			// ----------------------------------------
			String coPhysicalLocationLink = null;
			String skItemMasterLink = null;
			String skSerialAssetGroupLink = null;
			
			// Check the Item No.
			if(itemNo.equals("")) {
				message += "Error: Item No is missing\n";
			} else {
				// The item is looked up by itemNumber with companyNo 1. A reply whose root type is
				// "select" counts as found and its skItemMasterLink is read from it. Any other
				// root type counts as an unknown Item No.
				entityName = "phinza.D.skItemMaster";
	            xml = "<xpc>\n"
	            	+ "  <"+entityName+" method=\"select\">\n"
	        		+ "    <companyNo>1</companyNo>\n"
	                + "    <itemNumber>" + XData.xmlFmt(itemNo) + "</itemNumber>\n"
	                + "  </"+entityName+">\n"
	                + "</xpc>";
	            result = xpc.op(new XData(xml));
	            if (result.getRootType().equals("select")) {
	            	skItemMasterLink = result.getText("/*/*/skItemMasterLink");
	            } else {
	            	message += "Error: unknown Item No\n";
	            }
			}
			
			// Check the Serial Number
			if(serialNumber.equals("")) {
				// Serial Number is only checked for being non-empty, with no server lookup.
				message += "Error: Serial Number is missing\n";
			}
			
			// Check the asset group
			if(serialAssetGroup.equals("")) {
				message += "Error: Serial Asset Group is missing\n";
			} else {
				// The asset group is matched on its description text. The link from the reply is
				// later stored as assetGroup on the serialized item.
				entityName = "phinza.D.skSerialAssetGroup";
		        xml = "<xpc>\n"
		        	+ "  <"+entityName+" method=\"select\">\n"
	        		+ "    <companyNo>1</companyNo>\n"
		            + "    <assetGroupDesc>" + XData.xmlFmt(serialAssetGroup) + "</assetGroupDesc>\n"
		            + "  </"+entityName+">\n"
		            + "</xpc>";
		        result = xpc.op(new XData(xml));
		        if (result.getRootType().equals("select")) {
		        	skSerialAssetGroupLink = result.getText("/*/*/skSerialAssetGroupLink");
		        } else {
		        	message += "Error: unknown Serial Asset Group\n";
		        }
			}
			
			if(assetNumber.equals("")) {
				message += "Error: Asset Number is missing\n";
			} else {
				// --- Validate the asset number ---
				// The asset number must not already be in use.
				entityName = "phinza.D.skSerializedItem";
				// This check has the opposite sense to the others: a "select" reply means an item
				// with this assetNo already exists, which is an error, and any other reply lets
				// the row pass.
				xml = "<xpc>\n"
		        	+ "  <"+entityName+" method=\"select\">\n"
	        		+ "    <companyNo>1</companyNo>\n"
		            + "    <assetNo>" + XData.xmlFmt(assetNumber) + "</assetNo>\n"
		            + "  </"+entityName+">\n"
		            + "</xpc>";
		        result = xpc.op(new XData(xml));
		        if (result.getRootType().equals("select")) {
		        	message += "Error: duplicate Asset Number\n";
				}
			}
			
			// Check the physical location
			if(location.equals("")) {
				message += "Error: Location is missing\n";
			} else {
				// The location is matched on its description. The returned link becomes the
				// coPhysicalLocationLink of the placement record written later.
				entityName = "phinza.D.coPhysicalLocation";
		        xml = "<xpc>\n"
		        	+ "  <"+entityName+" method=\"select\">\n"
	        		+ "    <companyNo>1</companyNo>\n"
		            + "    <description>" + XData.xmlFmt(location) + "</description>\n"
		            + "  </"+entityName+">\n"
		            + "</xpc>";
		        result = xpc.op(new XData(xml));
		        if (result.getRootType().equals("select")) {
		        	coPhysicalLocationLink = result.getText("/*/*/coPhysicalLocationLink");
		        } else {
		        	message += "Error: unknown Location\n";
		        }
			}
			
			// Validate the barcode
			if(barcode.equals("")) {
				message += "Error: Barcode is missing\n";
			} else {
				// See if the barcode has been used previously
				entityName = "phinza.D.sysBarcode";
		        // The barcode is trimmed here and in the later put, so values that differ only by
		        // outer spaces are the same barcode. This query carries no companyNo.
		        xml = "<xpc>\n"
		        	+ "  <"+entityName+" method=\"select\">\n"
		            + "    <barcode>" + XData.xmlFmt(barcode.trim()) + "</barcode>\n"
		            + "  </"+entityName+">\n"
		            + "</xpc>";
		        result = xpc.op(new XData(xml));
		        if (result.getRootType().equals("select")) {
		        	message += "Error: duplicate Barcode\n";
		        }
			}
			

			// A row that failed validation is reported, and nothing is written for it.
			if (!message.equals("")) {
				// Returning here means a row with any error writes no records at all.
				return message;
			}

			// ----------------------------------------
			// Write the asset records
			// ----------------------------------------
			// Add the serialized item
			entityName = "phinza.D.skSerializedItem";
			// The serial number is cut to 25 characters and the asset number to 20, so a
			// 23-character asset number is stored as its first 20. skItemMasterLink, the remark
			// and the model number are sent unchanged.
			xml = "<xpc>\n"
                + "  <"+entityName+" method=\"put\">\n"
                + "    <serialNo>" + XData.xmlFmt(truncate(serialNumber, 25)) + "</serialNo>\n"
                + "    <assetNo>" + XData.xmlFmt(truncate(assetNumber, 20)) + "</assetNo>\n"
                + "    <skItemMasterLink>" + XData.xmlFmt(skItemMasterLink) + "</skItemMasterLink>\n"
                + "    <description>" + XData.xmlFmt(remark) + "</description>\n"
                + "    <modelNo>" + XData.xmlFmt(modelNumber) + "</modelNo>\n"
                + "    <assetGroup>" + XData.xmlFmt(skSerialAssetGroupLink) + "</assetGroup>\n"
                + "    <status>" + XData.xmlFmt("F") + "</status>\n"
                + "  </"+entityName+">\n"
                + "</xpc>";
			result = xpc.op(new XData(xml), "done");
			// The new item's link is read one level shallower than in the select replies. It
			// becomes the key for every write below, which is why this put has to come first.
			String skSerializedItemLink = result.getText("/*/skSerializedItemLink");
			
			
			// Add the barcode to the system
			entityName = "phinza.D.sysBarcode";
			// The barcode is recorded against the new serialized item, with documentType
			// "skSerializedItem" and the item's link as documentKey.
			xml = "<xpc>\n"
	            + "  <"+entityName+" method=\"put\">\n"
                + "    <barcode>" + XData.xmlFmt(barcode.trim()) + "</barcode>\n"
                + "    <documentType>" + XData.xmlFmt("skSerializedItem") + "</documentType>\n"
                + "    <documentKey>" + XData.xmlFmt(skSerializedItemLink) + "</documentKey>\n"
                + "    <createdBy>" + XData.xmlFmt(TRANSFORM_NAME) + "</createdBy>\n"
                + "  </"+entityName+">\n"
                + "</xpc>";
			xpc.op(new XData(xml), "done");
			
			// Add network information
			entityName = "phinza.D.skNetworkInformation";
			// Network information is written for every loaded asset, even when the IP address, MAC
			// address and host name are all empty.
			xml = "<xpc>\n"
                + "  <"+entityName+" method=\"put\">\n"
                + "    <skSerializedItemLink>" + XData.xmlFmt(skSerializedItemLink) + "</skSerializedItemLink>\n"
                + "    <ipAddress>" + XData.xmlFmt(ipAddress) + "</ipAddress>\n"
                + "    <macAddress>" + XData.xmlFmt(macAddress) + "</macAddress>\n"
                + "    <hostName>" + XData.xmlFmt(hostname) + "</hostName>\n"
                + "  </"+entityName+">\n"
                + "</xpc>";
			xpc.op(new XData(xml), "done");

			// One reading of the clock supplies both parts. java.sql.Date and Time print in the
			// local time zone as yyyy-mm-dd and hh:mm:ss, which are joined with a space.
			long tim = System.currentTimeMillis();
			String dateStr = new Date(tim).toString();
			String timeStr = new Time(tim).toString();
			String now = dateStr + " " + timeStr;
			
			// Record the physical location (current location plan)
			entityName = "phinza.D.coPhysicalLocationDoc";
			// This creates the asset's placement record under the current movement plan. The U-Pos
			// value is stored here rather than on the serialized item.
			xml = "<xpc>\n"
                + "  <"+entityName+" method=\"put\">\n"
                + "    <coPhysicalLocationLink>" + XData.xmlFmt(coPhysicalLocationLink) + "</coPhysicalLocationLink>\n"
                + "    <documentType>" + DOCUMENT_TYPE + "</documentType>\n"
                + "    <documentKey>" + XData.xmlFmt(skSerializedItemLink) + "</documentKey>\n"
                + "    <movementPlan>" + MOVEMENT_PLAN + "</movementPlan>\n"
                + "    <movementDate>" + XData.xmlFmt(now) + "</movementDate>\n"		// movement date/time
                + "    <movedBy>" + XData.xmlFmt(TRANSFORM_NAME) + "</movedBy>\n"
                + "    <note>Initial Placement</note>\n"
                + "    <uPos>" + XData.xmlFmt(uPos) + "</uPos>\n"
                + "  </"+entityName+">\n"
                + "</xpc>";
			xpc.op(new XData(xml), "done");
			
            // Add the AIS_AssetNo to the attributes
            if (!aisAssetNo.equals("")) {
    			// Each attribute is written only when its value is non-empty. Both attributes use
    			// the same itemType and itemKey and differ only in attrName.
    			entityName = "phinza.D.coAttributes";
    			xml = "<xpc>\n"
                    + "  <"+entityName+" method=\"put\">\n"
                    + "    <itemType>sk_serialized_item</itemType>\n"
                    + "    <itemKey>" + XData.xmlFmt(skSerializedItemLink) + "</itemKey>\n"
                    + "    <attrName>AIS_AssetNo</attrName>\n"
                    + "    <attrValue>" + XData.xmlFmt(aisAssetNo) + "</attrValue>\n"
                    + "  </"+entityName+">\n"
                    + "</xpc>";
    			xpc.op(new XData(xml), "done");
            }
			
			// If there is a bank asset number
            if (!bankAssetNo.equals("")) {
    			entityName = "phinza.D.coAttributes";
    			xml = "<xpc>\n"
                    + "  <"+entityName+" method=\"put\">\n"
                    + "    <itemType>sk_serialized_item</itemType>\n"
                    + "    <itemKey>" + XData.xmlFmt(skSerializedItemLink) + "</itemKey>\n"
                    + "    <attrName>BANK_AssetNo</attrName>\n"
                    + "    <attrValue>" + XData.xmlFmt(bankAssetNo) + "</attrValue>\n"
                    + "  </"+entityName+">\n"
                    + "</xpc>";
    			xpc.op(new XData(xml), "done");
            }
			
			// This message does not start with "Error:", so transform puts the row in updates. It
			// shows the asset number as given, before any truncation.
			return "Loaded asset '" + assetNumber + "'";
			
		} catch(EvnoriaException e) {
			// The server's exception text is kept inside the new message.
			throw new TransformException("Could not load asset: " + e);
		}
	}

	/**
	 * Truncate a string for the database
	 */
	private String truncate(String inStr, int len) {

		// A null value becomes "", so callers always get a string to pass to XData.xmlFmt.
		if (inStr == null) {
			return "";
		}
		// For example, truncate("ABCDEFG", 4) gives "ABCD". A string exactly len characters long
		// is returned unchanged.
		if (inStr.length() > len) {
			return inStr.substring(0, len);
		}
		return inStr;
	}
}
