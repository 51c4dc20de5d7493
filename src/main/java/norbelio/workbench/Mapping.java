package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDEntityJoin;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * This class maps a set of DDEntityJoin's onto each other.
 * Each row underneath the join has one conceptual attribute,
 * drawn from each of the mapped attributes in that column.
 * Each of these mapped attributes may be null,
 * if we are to inherit the values from the mapped entity.
 * 
 * <PRE>
 * For example, mapping the main entity with no joins gives:
 * column: --------------------------
         main
 row 1: [ a           ]
 row 2: [   aa        ]
 row 3: [      aaa    ]
 row 4: [         aaaa]

In another example, we have a main entity with one join,
and we map the attributes which correspond to each other.

column 0:   ------------------------    column 1:   -------------------------
              main       [ ][ ][ ]                    test               [ ]
              row 0      [ ][ ][ ]                    row 0      [ ]     [ ]
              row 1      [ ][ ][ ][ ]                 row 1      [ ]     [ ]
              row 2      [ ][ ]                       row 2      [ ]
              row 3      [ ][ ][ ][ ]                 row 3      [ ]          [ ]
              row 4      [ ]
              row 5         [ ]                       row 5      [ ][ ][ ][ ] [ ]
              row 6      [ ][ ][ ][ ]        
              row 7      [ ]

Each of the slots shown may point to an attribute, or may be null
to indicate it is to be inherited from the parent.

row 0                        main                    test 
                         +---------------+      +---------------+
attribute 0.0              anumber1       --->  anumber1
                         | inheritAttribute      inheritParent |
                         | anumber1              attribute     |
                         |                       anumber1      |
                         |                                     |
attribute 0.1              astring1       --->    null (inherit his parent)
                         |                       
                         |                       
attribute 0.2              null (inherit his parent)     null (inherit his parent)
                         |                       
                         |                       
row 1            
....................................................
                             
</PRE>

 */
@Deprecated
public class Mapping implements Serializable {

    private static final long serialVersionUID = 1161735883685358694L;

	/**
	 * At most ten entity slots per mapping; every row's attribute array is sized by the same
	 * limit, so raising it widens each row too.
	 */
	public static final int MAX_ENTITIES = 10;
    /**
     * Slots 8 and 9 are reserved while joins are collected, so joins can fill only slots 0 to 6
     * before these are compacted down behind them.
     */
    public static final int INITIAL_TYPEDEF_INDEX = 8;
    public static final int INITIAL_PRIMITIVE_INDEX = 9;
    
    // The next row id to be allocated for the mapping rows
    private long nextRowId = 0;
    
    // The entities and their aliases (short names), which are joined to form the component.
    private DDEntity mappedEntity[] = new DDEntity[MAX_ENTITIES];
    private String alias[] = new String[MAX_ENTITIES];
    /**
     * Count of occupied low slots; the reserved typedef and primitive slots are not counted until
     * the constructor moves them down.
     */
    int numEntities = 0;
    
    // The number of 'proper' joins (not typedef and primitive)
    int numJoins = 0;
    
    // Vector of MappingRow's
    private Vector<MappingRow> rows = new Vector<MappingRow>();
    
    
    /**
     * Construct a new mapping object for this entity.
     * 
     * @param mainEntity
     * @throws RepositoryException 
     */
    public Mapping(DDEntity mainEntity)
    throws RepositoryException {
        
        // Add the main entity to the list.
        findJoin("main", mainEntity);
        
        // Find any entities mapped via 'join' statements.
        for (DDEntityJoin mapping : mainEntity.joins()) {
            String mappingAlias = mapping.getAlias();
            DDEntity mappingEntity = mapping.getJoinEntity();
            if (mappingEntity == null) {
                // The join has no entity, so skip it.
                continue;
            }
            // A join whose alias is already registered reuses its slot instead of taking a new
            // one.
            findJoin(mappingAlias, mappingEntity);
        }
        
        // Add the typedef & primitive entities
        DDEntity type = NorbeLio.findEntity("T", "phinza", "typedef");
        // Lands in reserved slot 8 and does not raise numEntities yet.
        findJoin("typedef", type);

        type = NorbeLio.findEntity("P", "phinza", "primitive");
        findJoin("primitive", type);
        
        // Define all the attributes of all the joins.
        checkEntity(0, true);
        // Everything registered so far is a proper join, because typedef and primitive still sit
        // outside the counted range.
        numJoins = numEntities;
        int i;
        // Each join adds a new row for any attribute no row holds yet, so row order follows entity
        // order, main entity first.
        for (i = 1; i < numJoins; i++)
            checkEntity(i, true);           // do his attributes

        // The remaining attributes are only accepted if they are mapped already
        for (; i < numEntities; i++)
            checkEntity(i, false);          // check his attributes

        // Move the typedef and primitive entries down so they directly
        // follow the joins.
        if (numEntities < INITIAL_TYPEDEF_INDEX) {
            // Example: main plus two joins gives numEntities 3, so typedef moves from slot 8 to
            // slot 3 and primitive from slot 9 to slot 4. Column values in every row move with the
            // slot, keeping columns aligned with entities.
            mappedEntity[numEntities] = mappedEntity[INITIAL_TYPEDEF_INDEX];
            alias[numEntities] = alias[INITIAL_TYPEDEF_INDEX];
            
            // The typedef and primitive columns were never filled, because no checkEntity pass ran
            // over slots 8 and 9, so these copies move nulls unless other code filled them.
            Enumeration<MappingRow> e2 = rows.elements();
            while (e2.hasMoreElements()) {
                MappingRow row = e2.nextElement();
                row.setAttribute(numEntities, row.getAttribute(INITIAL_TYPEDEF_INDEX));
            }
            numEntities++;
        }
        // After the typedef move this is always true, because numEntities is at most 8 here.
        if (numEntities < INITIAL_PRIMITIVE_INDEX) {
            mappedEntity[numEntities] = mappedEntity[INITIAL_PRIMITIVE_INDEX];
            alias[numEntities] = alias[INITIAL_PRIMITIVE_INDEX];
            
            Enumeration<MappingRow> e2 = rows.elements();
            while (e2.hasMoreElements()) {
                MappingRow row = e2.nextElement();
                row.setAttribute(numEntities, row.getAttribute(INITIAL_PRIMITIVE_INDEX));
            }
            numEntities++;
        }
        
    }
    
    /**
     * Find or create the mapping which provides this DDEntity  
     * @param mappingAlias
     * @param mappingEntity
     * @return The index of the mapping slot holding this entity
     */
    private int findJoin(String mappingAlias, DDEntity mappingEntity)
    throws RepositoryException {
        
        // If it is a typedef or primitive entity,
        // set the alias to "typedef" or "primitive".
        if (mappingAlias.equals("phinza.T.typedef")) {
            // The constructor passes the plain names "typedef" and "primitive"; these qualified
            // forms are folded into the same names so both reach the same fixed slot.
            mappingAlias = "typedef";
        } else if (mappingAlias.equals("phinza.P.primitive")) {
            mappingAlias = "primitive";
        }
        
        // Find a mapping slot to hold this entity.
        int i;
        // Only counted slots are searched, so a second typedef or primitive request skips this
        // loop and overwrites its reserved slot.
        for (i = 0; i < numEntities; i++) {
            if (alias[i].equals(mappingAlias)) {
                // This is already registered
                return i;
            }
        }
        
        // The typedef and primitive entities have their own fixed slots
        if (mappingAlias.equals("typedef")) {
            // Reserved slot, kept outside numEntities until the constructor compacts it.
            mappedEntity[INITIAL_TYPEDEF_INDEX] = mappingEntity;
            alias[INITIAL_TYPEDEF_INDEX] = mappingAlias;
            return INITIAL_TYPEDEF_INDEX;
        }
        if (mappingAlias.equals("primitive")) {
            mappedEntity[INITIAL_PRIMITIVE_INDEX] = mappingEntity;
            alias[INITIAL_PRIMITIVE_INDEX] = mappingAlias;
            return INITIAL_PRIMITIVE_INDEX;
        }
        
        // Register this join.
        if (numEntities >= MAX_ENTITIES - 3) {       // Need to leave room for typedef and primitive.
            throw new RepositoryException("Entity mapped onto too many other entities: " + mappedEntity[0].getNewId());
        }
        mappedEntity[numEntities] = mappingEntity;
        alias[numEntities] = mappingAlias;
        return numEntities++;
        
        
    }
    
    /**
     * Check this entity to see if we have attributes in the mapping which need to be added
     * to it.
     * @param entityIndex The index of the entity in the mapping table.
     * @param showAllAttributes If true, we check for ALL attributes in this entity. If
     * false, we only accept attributes which appear in the mapping table.
     */
    private void checkEntity(int entityIndex, boolean showAllAttributes)
    throws RepositoryException {
        // A null entity, for example when the typedef or primitive lookup found nothing, leaves
        // that column empty.
        DDEntity e = mappedEntity[entityIndex];
        if (e == null) {
            // The entity is not defined - provide for this case
            return;
        }
        
        // Do this entity's attributes
        if (showAllAttributes) {
            // Check all his attributes.
            Enumeration<DDAttribute> e2 = e.getAttributes();
            while (e2.hasMoreElements()) {
                DDAttribute a = e2.nextElement();
                
                // See if we have a row which contains a mapping to this
                // attribute.
                boolean foundIt = false;
                MappingRow row = null;
                Enumeration<MappingRow> e3 = rows.elements();
                while (e3.hasMoreElements()) {
                    row = e3.nextElement();
                    DDAttribute b = row.getAttribute(entityIndex);
                    // Matches on object identity, not on name, so two equal but distinct attribute
                    // objects get separate rows.
                    if (b != null && b == a) {
                        foundIt = true;
                        break;
                    }
                }
                if (!foundIt) {
                    // Row ids increase and are never reused within this mapping.
                    row = new MappingRow(nextRowId++);
                    row.setAttribute(entityIndex, a);
                    rows.add(row);
                }
                checkAttributeParent(row, entityIndex);
                
            }
            
            
        } else {
            // Only show attributes we have specifically mapped.
            Enumeration<MappingRow> e2 = rows.elements();
            while (e2.hasMoreElements()) {
                MappingRow row = e2.nextElement();
                DDAttribute a = row.getAttribute(entityIndex);
                // Only slots already filled in a row count as attributes of this entity.
                if (a != null) {
                    // This attribute has been mapped, so it is a real attribute of this entity.
                    checkAttributeParent(row, entityIndex);
                }
            }


        }
        
        
        
    }
    
    /**
     * Hook for checking the parent attributes of a mapped attribute.
     * Currently does nothing.
     * 
     * @param row
     * @param entityIndex
     */
    private void checkAttributeParent(MappingRow row, int entityIndex)
    throws RepositoryException {
    }
    
    public Enumeration<MappingRow> getRows() {
        // Returns a live enumeration over the row Vector.
        return rows.elements();
    }
    
    public MappingRow getRow(String rowId) {
    	Enumeration<MappingRow> e = rows.elements();
        while (e.hasMoreElements()) {
            MappingRow row = e.nextElement();
            // Ids are compared as decimal strings, so callers pass the string from
            // MappingRow.getId. Returns null when no row matches.
            if (row.getId().equals(rowId)) {
                return row;
            }
        }
        return null;
    }
    
    public int getNumEntities() {
        return numEntities;
    }
    
    /**
     * Return the number of 'join' entities.
     * @return The number of 'join' entities
     */
    public int getNumJoins() {
        return numJoins;
    }
    
    public DDEntity getEntity(int index) {
        // No bounds check here, so slots at or beyond numEntities can return null or a stale
        // reserved entry.
        return mappedEntity[index];
    }
    
    public String getAlias(int index)
    throws RepositoryException {
        // Only counted slots are valid, so before compaction the reserved typedef and primitive
        // aliases cannot be reached this way.
        if (index < 0 || index >= numEntities) {
            throw new RepositoryException("getAlias(): Invalid index");
        }
        return alias[index];
    }
    
    public void setInheritMode(String rowId, int joinNo, String loadMode)
    throws EvnoriaException {
    	// Throws if rowId matches no row, because the result is used without a null check.
    	MappingRow row = getRow(rowId);
        
    	DDEntity rootEntity = mappedEntity[0];
        
        DDAttribute rootAtt = row.getAttribute(0);
        // Does nothing when the row already has a main-entity attribute, so the mode is set only
        // when the main attribute is created here.
        if (rootAtt == null) {
            // We need to create a main attribute from this join attribute.
            DDAttribute join = row.getAttribute(joinNo);
            String joinName = alias[joinNo];
            
            // Create an attribute, using XData
            String xml =
                "<attribute>" +
                "  <inheritMode>" + XData.xmlFmt(loadMode) + "</inheritMode>" +
                "  <inheritJoin>" + XData.xmlFmt(joinName) + "</inheritJoin>" +
                "  <inheritAttribute>" + XData.xmlFmt(join.getName()) + "</inheritAttribute>" +
                "  <implied>Y</implied>" +
                "</attribute>";
            // Values are escaped with xmlFmt before being placed in the XML. Reading the first
            // /attribute node gives the spec for the implied attribute.
            XData data = new XData(xml);
            XNodes nodes = data.getNodes("/attribute");
            nodes.next();
            DDAttribute newAtt = new DDAttribute(rootEntity, nodes);
            row.setAttribute(0, newAtt);
        }
        
    }
    public String addAttribute() throws EvnoriaException {
        DDEntity rootEntity = mappedEntity[0];
    	// Each call adds a new row whose only filled slot is the main entity.
    	DDAttribute newAtt = rootEntity.createNewAttribute();
    	MappingRow row = new MappingRow(nextRowId++);
        row.setAttribute(0, newAtt);
        rows.add(row);
        
        return row.getId();
    }
    
}
