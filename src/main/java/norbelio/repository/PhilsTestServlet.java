/*
 * A diagnostic servlet that edits one fixed entity and reports on it as plain text. It finds the
 * editable entity by the arguments "D", "phinza" and "coCompany" and changes the description and
 * sequence of its companyNo attribute. It then prints whether the entity has unsaved changes,
 * saves it and lists its attributes with their inheritance. Last, it prints an EntityEditor grid
 * with one row per attribute position and one column per layer.
 */
package norbelio.repository;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.workbench.EntityEditor;

public class PhilsTestServlet extends HttpServlet {
    private static final long serialVersionUID = 2676374333864271010L;

    protected void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException 
    {
        PrintWriter w = res.getWriter();
        w.println("All is ok");
        try {

            // Get the entity
            DDEntity entity = NorbeLio.findEditableEntity("D",
                    "phinza", "coCompany");
            // When no entity is found the response holds only the two status lines.
            if(entity == null) {
                w.println("Entity not found");
                return;
            }
            w.println("Entity in layer "+entity.getLayer().getName());

            // Update the attribute
            DDAttribute companyNo = entity.findAttribute("companyNo");
            // The last value set for the sequence is "5", and that is the value later shown in
            // brackets in the grid.
            companyNo.setProperty(DDAttribute.PROPERTY_DESCRIPTION, "");
            companyNo.setProperty(DDAttribute.PROPERTY_SEQUENCE, "");

            // Update the attribute
            companyNo.setProperty(DDAttribute.PROPERTY_SEQUENCE, "5");
            w.println();

            // Check the entity to see if changes need to be saved
            if(entity.isSomethingToSave()) {
                w.println("Something to save");
            } else {
                w.println("Nothing to save");
            }
            w.println();

            // Save back to disk
            entity.saveToFile(true);
            
            // List the entities attributes
            for(DDAttribute attrib : entity.attributes()) {
                DDAttribute inheritFrom = attrib.getInheritFrom();
                // An inherited attribute prints as, for example, "- companyNo  (desc) ->
                // parentAttribute". Attributes that are not inherited print with no arrow.
                String suffix = (inheritFrom == null) ? "" : (" -> "+inheritFrom.toString());
                w.println("- "+attrib.getName()+"  ("+attrib.g_Description()+")"+suffix);
            }
            w.println();
            
            // Display the resulting entity table
            EntityEditor table = new EntityEditor(entity.getScopeType(), entity.getScope(),
                    entity.getName());
            int numCols = table.getNumColumns();
            int numRows = table.getNumRows();
            String sep = "";
            for(int col = 0; col < numCols; col++) {
                TProject layer = table.getColumnLayer(col);
                DDEntity colEntity = table.getColumnEntity(col);
                // The header uses the column's entity when there is one, and otherwise the name of
                // the column's layer.
                if(colEntity != null) {
                    w.print(sep+colEntity.toString());
                } else {
                    w.print(sep+layer.getName());
                }
                sep = ", ";
            }
            w.println();
            for(int r = 0; r < numRows; r++) {
                sep = "";
                for(int c = 0; c < numCols; c++) {
                    DDAttribute attrib = table.getAttribute(r, c);
                    w.print(sep);
                    // An empty cell still gets its separator so the columns line up. "(*)" marks
                    // an attribute with unsaved changes.
                    if(attrib != null) {
                        w.print(attrib.getName());
                        w.print(" ["+attrib.g_Sequence()+"]");
                        if(attrib.isSomethingToSave()) {
                            w.print("(*)");
                        }
                    }
                    sep = ", ";
                }
                w.println();
            }
            
        } catch(RepositoryException e) {
            // The repository error's message and stack trace are carried into a ServletException.
            ServletException exception = new ServletException(e.getMessage());
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

}
