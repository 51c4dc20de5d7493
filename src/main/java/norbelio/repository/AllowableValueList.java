package norbelio.repository;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one attribute's own allowable values keyed by value string, with two lazily built sorted
 * caches that every change discards.
 */
public class AllowableValueList
{
	private DDAttribute attribute;
	private Hashtable<String, DDAllowableValue> table = new Hashtable<String, DDAllowableValue> ();
	private Vector<DDAllowableValue> sortedList = null;
	private Vector<DDAllowableValue> inheritedList  = null;
	/**
	 * Version of the inherited-from attribute when inheritedList was built; -1 means none or not
	 * built, so a change of parent version forces a rebuild.
	 */
	private long inheritedAttributeVersion = -1;

	protected AllowableValueList(DDAttribute parentAttribute)
	{
		attribute = parentAttribute;
	}

	public void addAllowableValue(DDAllowableValue av){
		// A value already present is replaced, so each value string appears at most once.
		table.put(av.getValue(), av);
		// Both caches are dropped so the next read rebuilds them with the new entry.
		sortedList = null;
		inheritedList = null;
		inheritedAttributeVersion = -1;
	}
	
	
	public boolean deleteAllowableValue(String value) {
		
		DDAllowableValue av = table.remove(value);
		sortedList = null;
		inheritedList = null;
		inheritedAttributeVersion = -1;
		
		if(av!=null){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	/**
	 * Linear scan over all entries; returns null when no entry has this id.
	 */
	public DDAllowableValue getAllowableValueById(long id) {
		
		Enumeration<DDAllowableValue> enumx = table.elements();
		while (enumx.hasMoreElements()) {
			DDAllowableValue av = enumx.nextElement();
			if(av.getId() == id){
				return av;
			}
		}
		return null;
	}
	
	
	public boolean deleteAllowableValueById(long id) {
		
		DDAllowableValue av = getAllowableValueById(id);
		if(av!=null){
			// Removes by value string, since the table is keyed by value rather than id.
			table.remove(av.getValue());
			sortedList = null;
			inheritedList = null;
			inheritedAttributeVersion = -1;
			return true;
		}
		return false;
	}
	
	public DDAllowableValue getAllowableValue(String value){
		
		DDAllowableValue av = table.get(value);
		return av;
	}
	
	public int getNumAllowableValues() {
		return table.size();
	}
	
	/**
	 * Returns only this attribute's own values, hidden ones included, ordered by description.
	 */
	private Enumeration<DDAllowableValue> getAllowableValuesIgnoringInheritance()
	{
		// If we already have a sorted list, return it immediately.
		if (sortedList != null){
			return sortedList.elements();
		}
		
		// Build a new list of the allowable values, sorted by description.
		synchronized(this) {
			
			// Check again - it may have been created while we were waiting.
			if (sortedList != null){
				return sortedList.elements();
			}
			
			// Build a sorted list of entries in the table
			Vector<DDAllowableValue> newList = new Vector<DDAllowableValue>();
			Enumeration<DDAllowableValue> enumx = table.elements();
			while (enumx.hasMoreElements()) {
				DDAllowableValue av = enumx.nextElement();
				newList.add(av);
			}
			// Sorts by description through DDAllowableValue.compareTo, so values with equal
			// descriptions keep no defined order.
			java.util.Collections.sort(newList);
			sortedList = newList;
			return newList.elements();
		}
	}

	/**
	 * Merges the inherited attribute's values with this one's own, rebuilding whenever the
	 * parent's version has moved on.
	 */
	private Enumeration<DDAllowableValue> getAllowableValuesWithInheritance() throws RepositoryException
	{
		// Check the version of the attribute we inherit from.
		DDAttribute inheritedAttribute = attribute.getInheritFrom();
		// With no parent, -1 matches the reset marker, so a built list is reused until the next
		// change.
		long otherVersion = (inheritedAttribute == null) ? -1 : inheritedAttribute.getVersion();

		// If we have a list and the inherited attribute has not changed, return it now.
		// Otherwise, rebuild the inherited list.
		if (inheritedList != null && inheritedAttributeVersion == otherVersion) {
			return inheritedList.elements();
		}
		
		// Build a new list of the allowable values, sorted by description.
		synchronized(this) {
			inheritedAttributeVersion = otherVersion;

			// Build a list of entries in this attribute
			Hashtable<String, DDAllowableValue> newStuff = new Hashtable<String, DDAllowableValue>();

			// If we inherit allowable values
			if (inheritedAttribute != null){
				// Passing false takes the parent's own inherited list too, so inheritance chains
				// through every ancestor.
				Enumeration<DDAllowableValue> enumx = inheritedAttribute.getAllowableValues(false);
				while (enumx.hasMoreElements()) {
					DDAllowableValue av = enumx.nextElement();
					newStuff.put(av.getValue(), av);
				}
			}
			
			// Add the allowable values attached to this attribute; hidden ones remove the inherited value.
			Enumeration<DDAllowableValue> enumx = table.elements();
			while (enumx.hasMoreElements()) {
				DDAllowableValue av = enumx.nextElement();
				// A hidden local value removes an inherited value of the same string and is itself
				// left out.
				if(av.getHidden()){
					newStuff.remove(av.getValue());
				}
				else{
					// A local value overrides an inherited one with the same value string.
					newStuff.put(av.getValue(), av);
				}
			}

			// Sort the inherited list
			Vector<DDAllowableValue> newList = new Vector<DDAllowableValue>();
			enumx = newStuff.elements();
			while (enumx.hasMoreElements()) {
				DDAllowableValue av = (DDAllowableValue)enumx.nextElement();
				newList.add(av);
			}
			java.util.Collections.sort(newList);
			inheritedList = newList;
			
			// Return an enumeration of the list.
			return newList.elements();
		}
	}

	public Enumeration<DDAllowableValue> getAllowableValues(boolean ignoreInheritance) throws RepositoryException
	{
		if (ignoreInheritance){
			return getAllowableValuesIgnoringInheritance();
		}
		return getAllowableValuesWithInheritance();
	}

	/**
	 * Check whether this list holds no allowable values of its own.
	 * 
	 * @return true if there are no allowable values in this list
	 */
	public boolean isEmpty() {
		// Counts only local values, so an attribute that only inherits values still reports empty.
		return table.isEmpty();
	}

	public String toString(){
		return table.toString();
	}
}
