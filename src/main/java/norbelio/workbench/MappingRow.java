package norbelio.workbench;

import norbelio.repository.DDAttribute;

/**
 * This class represents a row (ie. a 'conceptual attribute') in the
 * mapping of a set of entities.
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
 * and we map the attributes which correspond to each other.
 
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
 * to indicate it is to be inherited from the parent.
 *
</PRE>

 */
public class MappingRow {

    // The maximum number of attributes we can map onto.
    private static final int MAX_ENTITIES = Mapping.MAX_ENTITIES;
    /**
     * One slot per mapping column, indexed like the entity slots in Mapping; a null slot means the
     * value is inherited.
     */
    private DDAttribute attrib[] = new DDAttribute[MAX_ENTITIES];
    
    private long id;
    
    /**
     * Construct a new row.
     * 
     * @param id The id of this row
     */
    protected MappingRow(long id) {
        // The numeric id is turned into a string by getId and matched as text by Mapping.getRow.
        this.id = id;
    }
    
    public void setAttribute(int joinIndex, DDAttribute attrib) {
        // No bounds check; an index outside 0 to MAX_ENTITIES-1 throws
        // ArrayIndexOutOfBoundsException.
        this.attrib[joinIndex] = attrib;
    }
    public DDAttribute getAttribute(int joinIndex) {
        return attrib[joinIndex];
        
    }
    
    public String getId() {
        return "" + id;
    }

    
}
