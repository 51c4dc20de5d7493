package norbelio.attributes;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items are held in a Vector, plus a single cursor used by first/next/getCurrentItem. The static
 * helpers below move the cursors of the lists passed to them, so a walk in progress over the same
 * list is reset.
 */
public class AttributeItemList {
	private Vector<AttributeItem> objList = new Vector<AttributeItem>();
	private int intIndex = -1;
	static Logger logger = LoggerFactory.getLogger(AttributeItemList.class);

	/*
	 * Default class constructor
	 * =====================================================================
	 */
	public AttributeItemList() {
	}

	/*
	 * Class constructor
	 * =====================================================================
	 */
	public AttributeItemList(XData objXData) {
		try {
			// Builds one item per coAttributes child of the root element. If an exception occurs,
			// the items added before it are kept.
			String strXpath = "/*/coAttributes";
			XNodes objXNodes = objXData.getNodes(strXpath);
			objXNodes.first();
			while (objXNodes.next()) {
				AttributeItem objItem = new AttributeItem(objXNodes);
				Add(objItem);
			}

		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
	}

	/*
	 * Member: Add
	 * ==================================================================
	 */
	public void Add(AttributeItem objItem) {
		objList.add(objItem);
	}

	/*
	 * Member: getItem
	 * ==================================================================
	 */
	public AttributeItem getItem(int intIndex) {
		// An index out of range is logged, and null is returned instead of throwing.
		AttributeItem objItem = null;
		try {
			objItem = objList.get(intIndex);
		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
		return objItem;
	}

	/*
	 * Member: getItemsByAttrName
	 * ==================================================================
	 */
	public AttributeItemList getItemsByAttrName(String strAttrName) {
		AttributeItemList objItemList = new AttributeItemList();
		try {
			// The match ignores case. Matching items are shared, not cloned. An item with a null
			// attr_name throws; the exception is logged and only the matches found so far are
			// returned.
			Enumeration<AttributeItem> objEnum = getItems();
			while (objEnum.hasMoreElements()) {
				AttributeItem objCurrentItem = objEnum
						.nextElement();
				if (objCurrentItem.attr_name.equalsIgnoreCase(strAttrName)) {
					objItemList.Add(objCurrentItem);
				}
			}
		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
		return objItemList;
	}

	/*
	 * Member: getItemsByAttrValue
	 * ==================================================================
	 */
	public AttributeItemList getItemsByAttrValue(String strAttrValue) {
		AttributeItemList objItemList = new AttributeItemList();
		try {
			Enumeration<AttributeItem> objEnum = getItems();
			while (objEnum.hasMoreElements()) {
				AttributeItem objCurrentItem = objEnum
						.nextElement();
				if (objCurrentItem.attr_value.equalsIgnoreCase(strAttrValue)) {
					objItemList.Add(objCurrentItem);
				}
			}
		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
		return objItemList;
	}

	/*
	 * Member: getVector
	 * ==================================================================
	 */
	public Vector<AttributeItem> getVector() {
		// Returns the backing Vector itself, so changes made through it change this list.
		return objList;
	}

	/*
	 * Member: getItems
	 * ==================================================================
	 */
	public Enumeration<AttributeItem> getItems() {
		return objList.elements();
	}

	/*
	 * Member: getLength
	 * ==================================================================
	 */
	public int getLength() {
		return objList.size();
	}

	/*
	 * Member: first
	 * ==================================================================
	 */
	public void first() {
		intIndex = -1;
	}

	/*
	 * Member: next
	 * ==================================================================
	 */
	public boolean next() {
		// Starts from -1, so a new list can be walked without calling first(). Calling next() past
		// the end keeps returning false.
		intIndex = intIndex + 1;
		if (intIndex >= 0 && intIndex < getLength()) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Member: getCurrentItem
	 * ==================================================================
	 */
	public AttributeItem getCurrentItem() {
		// Before the first next(), or after the last one, this returns null, and getItem logs an
		// error.
		return getItem(intIndex);
	}

	/*
	 * Class method: GetColValues
	 * ==================================================================
	 *
	 * objCols - List of column navigation entries (attr_name="COL")
	 * objValues - Values previously retrieved & filtered (attr_name=attr_value)
	 *
	 * This method returns a coAttributes XML listing wherein each object consists of a
	 * column tuple with the column heading&key in the attr_name field, and the value in
	 * the attr_value field. The intended use of this method is to retrieve the values
	 * of all the columns in a tuple given values previously retrieved from a filter
	 * and a list of columns in a navigating.
	 *
	 */
	public static AttributeItemList GetColValues(AttributeItemList objCols, AttributeItemList objValues, String strItemType, String strItemKey) {
		// Each column item holds its column name in attr_value. The output follows objCols order:
		// a clone of the first value whose attr_name matches the name (ignoring case), or else a
		// blank placeholder. Example: columns "Name" and "Age", with a value named "name", give
		// that value's clone and then an "Age" item with an empty value.
		AttributeItemList objItemList = new AttributeItemList();
		try {
			/* Loop through all rows in the table */
			Enumeration<AttributeItem> objEnumCols = objCols.getItems();
			while (objEnumCols.hasMoreElements()) {
				AttributeItem objCurrentColItem = objEnumCols.nextElement();

				/* Set a new object to the listing */
				AttributeItem objNewItem = null;

				/* Check if this cell's value has already been filtered */
				String strColName = objCurrentColItem.attr_value;
				AttributeItemList objTempList = objValues.getItemsByAttrName(strColName);
				if (objTempList.getLength() > 0) {
					objNewItem = objTempList.getItem(0).Clone();
				} else {
					objNewItem = objCurrentColItem.Clone();
					objNewItem.attr_name = strColName;
					objNewItem.attr_value = "";
					objNewItem.item_type = strItemType;
					objNewItem.item_key = strItemKey;
					// -1 makes GetXpcBody omit coAttributesLink. The placeholder still keeps the
					// column's row_id, seq_id and version.
					objNewItem.attr_link = -1;
				}

				objItemList.Add(objNewItem);
			}

		} catch (Exception ex) {
			logger.error("Exception", ex);
		}

		return objItemList;
	}

	/*
	 * Class method: GetDifferenceByAttrValue
	 * ==================================================================
	 *
	 * This method returns a list (and is meant for chaining) of non-matching objects
	 * from the original list.
	 *
	 */
	public static AttributeItemList GetDifferenceByAttrValue(AttributeItemList objMainList, AttributeItemList objCompareList) {
		AttributeItemList objItemList = new AttributeItemList();

		// Values are compared trimmed and ignoring case, so "A " matches "a". Enumerations are
		// used, so neither list's cursor moves. Unmatched items are cloned, duplicates included. A
		// null attr_value stops the loop, and the partial result is returned.
		try {
			/* Loop through all rows in the main list */
			Enumeration<AttributeItem> objEnumMain = objMainList.getItems();
			while (objEnumMain.hasMoreElements()) {
				AttributeItem objMainItem = objEnumMain
						.nextElement();

				/* See if the value also exists in the compare list */
				boolean bolFound = false;
				Enumeration<AttributeItem> objEnumCompare = objCompareList
						.getItems();
				while (objEnumCompare.hasMoreElements()) {
					AttributeItem objCompareItem = objEnumCompare
							.nextElement();

					if (objMainItem.attr_value.trim().equalsIgnoreCase(
							objCompareItem.attr_value.trim())) {
						bolFound = true;
						break;
					}
				}

				/* If the same attr_value is not found compare list, copy to output list */
				if (bolFound == false) {
					AttributeItem objDiffItem = objMainItem.Clone();
					objItemList.Add(objDiffItem);
				}
			}

		} catch (Exception ex) {
			logger.error("Exception", ex);
		}

		return objItemList;
	}

	/*
	 * Class method: GetDeltaByAttrValue
	 * ==================================================================
	 *
	 * This method returns a list (and is meant for chaining) of the comparisons
	 * between the submitted new and original lists.
	 *
	 */
	public static AttributeItemList GetDeltaByAttrValue(
			AttributeItemList objNewList, AttributeItemList objOrigList) {
		/*
		 * Get the objects that need to be marked for creation; these are the in
		 * the new list that are not in the original list.
		 */
		AttributeItemList objAddedItemList = GetDifferenceByAttrValue(
				objNewList, objOrigList);
		// Signs are set on clones, so the input lists keep sign 0. Example: new {"a","b"} and orig
		// {"b","c"} give "a" with +1 and "c" with -1. Items whose value is unchanged are left out,
		// even if their other fields differ.
		objAddedItemList.first();
		while (objAddedItemList.next()) {
			objAddedItemList.getCurrentItem().sign = 1;
		}

		/*
		 * Get the objects that need to be marked for destruction; these are the in
		 * the original list that are not in the new list.
		 */
		AttributeItemList objRemovedItemList = GetDifferenceByAttrValue(objOrigList, objNewList);
		objRemovedItemList.first();
		while (objRemovedItemList.next()) {
			objRemovedItemList.getCurrentItem().sign = -1;
		}

		/* Here we return the merged list */
		return Merge(objAddedItemList, objRemovedItemList);
	}

	/*
	 * Class method: Merge
	 * ==================================================================
	 *
	 * This method returns a list (and is meant for chaining) of the submitted lists.
	 *
	 */
	public static AttributeItemList Merge(AttributeItemList objListA,
			AttributeItemList objListB) {
		/* Copy all the objects from the first list to the merged list */
		AttributeItemList objMergedList = new AttributeItemList();
		// Resets and moves the cursors of both inputs. The result holds fresh clones, with A's
		// items first and then B's.
		objListA.first();
		while (objListA.next()) {
			objMergedList.Add(objListA.getCurrentItem().Clone());
		}

		/* Copy all the objects from the second list to the merged list */
		objListB.first();
		while (objListB.next()) {
			objMergedList.Add(objListB.getCurrentItem().Clone());
		}

		/* Here we return the merged list */
		return objMergedList;
	}

	/*
	 * Class method: RemoveDuplicatesByAttrValue
	 * ==================================================================
	 */
	public static AttributeItemList RemoveDuplicatesByAttrValue(AttributeItemList objRawList) {
		/* Copy each object whose attr_value is not yet in the output list */
		AttributeItemList objNoDuplicatesList = new AttributeItemList();
		// Keeps the first item for each trimmed, case-ignored value, e.g. "X", then "x ", then "y"
		// gives "X" and "y".
		objRawList.first();
		while (objRawList.next()) {
			if (!IsFoundInListByAttrValue(objRawList.getCurrentItem(), objNoDuplicatesList)) {
				objNoDuplicatesList.Add(objRawList.getCurrentItem().Clone());
			}
		}

		/* Here we return the list without duplicates */
		return objNoDuplicatesList;
	}

	/*
	 * Class method: IsFoundInListByAttrValue
	 * ==============================================================
	 */
	public static boolean IsFoundInListByAttrValue(AttributeItem objItem,
			AttributeItemList objList) {
		boolean bolFound = false;
		// Resets objList's cursor. A null attr_value here throws, and nothing in this method
		// catches it.
		objList.first();
		while (objList.next()) {
			if (objItem.attr_value.trim().equalsIgnoreCase(
					objList.getCurrentItem().attr_value.trim())) {
				bolFound = true;
				break;
			}
		}
		return bolFound;
	}
}
