package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDEntityJoin;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public class EntityEditor {

	public class Column implements Comparable<Column> {
		private TProject layer;
		private DDEntity entity;
		private String alias;
		
		public Column(TProject layer, DDEntity entity, String alias) {
			this.layer = layer;
			this.entity = entity;
			this.alias = alias;
		}
		
		public DDEntity getEntity() {
			return entity;
		}
		
		public TProject getLayer() {
			return layer;
		}
		
		public String getAlias() {
			return alias;
		}
		
		/**
		 * Compares by layer position in the current webapp, then alias, then entity name, treating
		 * a null alias or entity as "". Because other's index comes first, a layer later in the
		 * project list sorts earlier. A RepositoryException counts the two columns as equal, so a
		 * TreeSet keeps only one of them.
		 */
		public int compareTo(Column other) {
			try {
				// The columns should be sorted by their layer.
				int rv = layerIndex(other.layer) - layerIndex(layer);
				if(rv != 0)
					return rv;
				
				// Next sort by the alias
				String a1 = alias == null ? "" : alias;
				String a2 = other.alias == null ? "" : other.alias;
				rv = a1.compareTo(a2);
				if(rv != 0)
					return rv;
				
				// Finally, by the entity name
				String s1 = entity == null ? "" : entity.getName();
				String s2 = other.entity == null ? "" : other.entity.getName();
				rv = s1.compareTo(s2);
				return rv;
			} catch(RepositoryException e) {
				return 0;
			}
		}
		
		public String toString() {
			String s = entity == null ? "" : ", " + entity.getName();
			return "[" + layer.getName() + s + "]";
		}
	};
	
	
	/**
	 * Orders rows by the sequence of each column's attribute in turn. An empty cell counts as
	 * Integer.MAX_VALUE, so rows without an attribute in a column sort after rows that have one.
	 */
	private class CompareRows implements Comparator<DDAttribute[]> {
		public int compare(DDAttribute[] row1, DDAttribute[] row2)
		{
			for(int i = 0; i < row1.length; i++) {
				DDAttribute attrib1 = row1[i];
				DDAttribute attrib2 = row2[i];
				int seq1 = attrib1 == null ? Integer.MAX_VALUE : attrib1.g_Sequence();
				int seq2 = attrib2 == null ? Integer.MAX_VALUE : attrib2.g_Sequence();
				// Subtracting a real sequence from MAX_VALUE can overflow if the sequence is
				// negative, for example MAX_VALUE - (-1) wraps to a negative number.
				int rv = seq1 - seq2;
				if(rv != 0)
					return rv;
			}
			return 0;
		}
	};
	
	// The columns to display (column[0] is the final entity)
	Column columns[] = null;
	
	Vector<DDAttribute[]> rows = new Vector<DDAttribute[]>();
	
	/**
	 * Column order comes from the TreeSet's compareTo, and rows hold one slot per column in that
	 * same order. The columns array must be fully built before addAttributesToTable uses its
	 * length and indexes.
	 */
	public EntityEditor(String scopeType, String scope, String entityName) throws RepositoryException {
		
		DDEntity entity = NorbeLio.findEditableEntity(scopeType, scope, entityName);
		
		// Create the columns for this editor
		// First add a column for each project, and then do the Entity inheritance tree.
		// Store the columns sorted by layer, then alias, then entity name.
		TreeSet<Column> columnList = new TreeSet<Column>();
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		// Each project layer starts with an empty column. It is replaced once an entity is found
		// in that layer.
		for(TProject l : currentProject.getProjectLayers()) {
			Column column = new Column(l, null, null);
			columnList.add(column);
		}
		addColumnsForEntity(columnList, entity);
		
		// The columnList array contains a list of the columns to display, sorted by the layer number.
		// (The first column is the editable entity)
		columns = new Column[columnList.size()];
		columnList.toArray(columns);
		
		// Now add the attributes for the entities to the rows array.
		addAttributesToTable(entity);

		// Sort the attributes into the order of their sequence number.
		Collections.sort(rows, new CompareRows());
	}
	
	/**
	 * Get the index position, for a given project layer.
	 */
	private int layerIndex(TProject layer) throws RepositoryException {
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		int index = 0;
		for(TProject l : currentProject.getProjectLayers()) {
			if(l == layer)
				return index;
			index++;
		}
		return -1;
	}
	
	
	/**
	 * Recursion stops when an equal column is already present, so a cycle of joins or children
	 * cannot loop for ever.
	 */
	private void addColumnsForEntity(Set<Column> columnList, DDEntity entity) throws RepositoryException {
		// If this layer isn't in the list already, add it.
		Column column = new Column(entity.getLayer(), entity, null);
		if(columnList.contains(column))
			return;
		columnList.add(column);
		
		
		// Remove the empty column for this layer, now that it has an entity.
		Column emptyLayerColumn = new Column(entity.getLayer(), null, null);
		columnList.remove(emptyLayerColumn);

		// This entity may inherit from other entities.
		// Check each join entity, and recurse.
		boolean haveJoins = false;
		for(DDEntityJoin join : entity.joins()) {
			addColumnsForEntity(columnList, join.getJoinEntity());
			haveJoins = true;
		}
		
		// There may also be a child entity - add that.
		if(!haveJoins) {
			DDEntity child = NorbeLio.findEntity(entity.getScopeType(), entity.getScope(), entity.getName(), entity.getLayer().getName());
			if(child != null)
				addColumnsForEntity(columnList, child);
		}
	}
	
	private int findColumnForEntity(DDEntity entity) {
		for(int i = 0; i < columns.length; i++) {
			if(columns[i].entity == entity)
				return i;
		}
		return -1;
	}
	
	
	/**
	 * Returns -1 if the entity has no column, and indexing a row with -1 then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void addAttributesToTable(DDEntity entity) throws RepositoryException {
		
		// Add the attributes to the rows of this table,
		// and also join the attributes to any child entity.
		int column = findColumnForEntity(entity);
		
		for(DDAttribute attrib : entity.attributes()) {
			
			// If the attribute is defined in the lowest level layer, then put it in a new row.
			// If it's been duplicated, then it will already have a row.
			//   TODO compare attributes
			DDAttribute[] row = null;
			// An attribute reached again through another entity reuses its existing row, matched
			// by identity in this column.
			for(DDAttribute[] r : rows) {
				if(r[column] == attrib) {
					row = r;
					break;
				}
			}
			
			if(row == null) {
				// There's no row for this attribute - add it
				row = new DDAttribute[columns.length];
				row[column] = attrib;
				rows.add(row);
			}
		}
		
		// This entity may inherit from other entities.
		// Only note whether there are any joins.
		boolean haveJoins = false;
		for(DDEntityJoin join : entity.joins()) {
			
			// TODO - join the attributes.
			
			haveJoins = true;
		}
		
		// There may also be a child entity.
		if(!haveJoins) {
			DDEntity child = NorbeLio.findEntity(entity.getScopeType(), entity.getScope(), entity.getName(), entity.getLayer().getName());
			if(child == null)
				return;
			
			// Join the attributes from the parent to the child
			int childColumn = findColumnForEntity(child);
			// Child attributes are matched by name. Where the child has no match, the cell becomes
			// null.
			for(DDAttribute[] row : rows) {
				DDAttribute attrib = row[column];
				if(attrib != null) {
					// Another attribute for this entity.
					// Look for the corresponding attribute in the child.
					DDAttribute childAttrib = child.findAttribute(attrib.getName());
					row[childColumn] = childAttrib;
				}
			}
		}
	}
	
	
	
	/**
	 * The new attribute goes only in column 0, the editable entity, and is added after the sort,
	 * so it appears last until the editor is rebuilt.
	 */
	public void addAttribute() throws EvnoriaException {
		DDEntity mainEntity = getColumnEntity(0);
		
		DDAttribute newAttribute = mainEntity.createNewAttribute();
		
		DDAttribute row[] = new DDAttribute[columns.length];
		row[0] = newAttribute;
		rows.add(row);
	}
	
	
	public int getNumColumns() {
		return columns.length;
	}
	
	public int getNumRows() {
		return rows.size();
	}

	public DDAttribute getAttribute(int rowNo, int colNo) {
		DDAttribute[] row = rows.elementAt(rowNo);
		return row[colNo];
	}
	
	public DDEntity getColumnEntity(int colNo) {
		return columns[colNo].entity;
	}
	
	public TProject getColumnLayer(int colNo) {
		return columns[colNo].layer;
	}
	
	public String getColumnAlias(int colNo) {
		return columns[colNo].alias;
	}
}
