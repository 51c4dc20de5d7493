package norbelio.repository;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This little class maintains a list of attributes.
 */
class AttributeList {

	/**
	 * Orders attributes by name, as opposed to DDAttribute's own natural ordering used by
	 * getSortedList.
	 */
	private class CompareAttributes implements Comparator<DDAttribute> {
		
		public int compare(DDAttribute obj1, DDAttribute obj2)
		{
			DDAttribute attrib1 = obj1;
			DDAttribute attrib2 = obj2;
			return attrib1.getName().compareTo(attrib2.getName());
		}
	};
	
	
	/**
	 * Keyed by the attribute object itself, so adding the same object twice keeps one entry.
	 */
	private Hashtable<DDAttribute, DDAttribute> idTable = new Hashtable<DDAttribute, DDAttribute>();
	private Hashtable<String, DDAttribute> nameTable = null;
	private Vector<DDAttribute> sortedList = null;
	
	/**
	 * Clear out all the attributes.
	 */
	protected void reset() {
		idTable = new Hashtable<DDAttribute, DDAttribute>();
		nameTable = null;
		sortedList = null;
	}
	
	/**
	 * Add an attribute to the list.
	 * 
	 * Note: the cached name table and sorted list are discarded,
	 * and rebuilt when next needed.
	 */
	protected void addAttribute(DDAttribute attrib) {
		idTable.put(attrib, attrib);
		nameTable = null;
		sortedList = null;
	}
	
	/**
	 * Return the attributes in the list, sorted, building the list if needed.
	 * 
	 * @return the sorted list of attributes
	 */
	private Vector<DDAttribute> getSortedList() {
		
		// Reads the field once into a local so a concurrent reset cannot make the method return
		// null.
		Vector<DDAttribute> list = sortedList;
		if (list != null)
			return list;
		
		synchronized(this) {
			Vector<DDAttribute> newList = new Vector<DDAttribute>();
			Enumeration<DDAttribute> enumx = idTable.elements();
			while (enumx.hasMoreElements()) {
				DDAttribute attrib = enumx.nextElement();
				newList.add(attrib);
			}
			// Uses DDAttribute's natural ordering, which may differ from ordering by name.
			Collections.sort(newList);
			
			sortedList = newList;
			return newList;
		}
	}
	
	private Hashtable<String, DDAttribute> getNameTable() {
		Hashtable<String, DDAttribute> table = nameTable;
		if (table != null)
			return table;
			
		synchronized(this) {
			Hashtable<String, DDAttribute> newTable = new Hashtable<String, DDAttribute>();
			Enumeration<DDAttribute> enumx = idTable.elements();
			while (enumx.hasMoreElements()) {
				DDAttribute attrib = enumx.nextElement();
				// Two attributes with the same name leave only the last one enumerated in the name
				// table.
				newTable.put(attrib.getName(), attrib);
			}
			nameTable = newTable;
			return newTable;
		}
	}
	
	/**
	 * Return an attribute from the list.
	 */
	protected DDAttribute findAttribute(String name) {	
		return getNameTable().get(name);
	}
	
	/**
	 * Get an enumeration of all the attributes in the list.
	 */
	protected Enumeration<DDAttribute> getAttributes() {
		return getSortedList().elements();
	}
	
	protected Iterable<DDAttribute> attributes() {
		return getSortedList();
	}
	
	/**
	 * Get an enumeration of all the attributes in the list, sorted by name.
	 */
	protected Enumeration<DDAttribute> getAttributesSortedByName() {
			
		// Builds a fresh list on every call rather than using the cached one.
		Vector<DDAttribute> newList = new Vector<DDAttribute>();
		Enumeration<DDAttribute> enumx = idTable.elements();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			newList.add(attrib);
		}
		
		Collections.sort(newList, new CompareAttributes());
			
		return newList.elements();
	}
	

	protected void removeAttributesThatDefineNothing() throws RepositoryException {
		
		synchronized(this) {
			boolean changes = false;
			
			// Iterates the cached sorted list, not idTable, so removing from idTable during the
			// loop is allowed.
			Enumeration<DDAttribute> list = getSortedList().elements();
			while (list.hasMoreElements()) {
				DDAttribute attrib = list.nextElement();
				if (!attrib.isSomethingToSave()) {
					idTable.remove(attrib);
					changes = true;
				}
			}
			
			// If we removed anything, rebuild the name and sorted lists.
			if (changes) {
				nameTable = null;
				sortedList = null;
			}
		}
	}

	public String toString(){
		return idTable.toString();
	}
}
