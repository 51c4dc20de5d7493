/*
 * Streams the data dictionary to the browser as a downloadable XMI 1.1 document describing a UML
 * 1.3 model. export sets the response headers and then calls five print helpers in a fixed order,
 * each writing raw lines to the one shared PrintWriter. Tags opened by one helper are closed by a
 * later one, so the helpers must run in this order. printModel reads entities from NorbeLio and
 * writes one UML:Class for each entity with scope type "D" and one UML:Attribute for each of its
 * mapping rows. It then writes the DataType elements that those attributes point at by id.
 */
package norbelio.workbench;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class ExportXMI {

    /**
     * Used only to report, at debug level, attribute types that map to no UML type.
     */
    static Logger logger = LoggerFactory.getLogger(ExportXMI.class);

    /**
     * Export the DD data model as an XMI file.
     *
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    public static void export(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // Only RepositoryException is caught here; an IOException from the writer propagates to
        // the servlet caller.
        try {
            /*
             * Open a writer to send the output to the browser,
             * and specify that it should be treated as an attachment, so it
             * arrives as a file on the user's computer.
             */
            res.setContentType("application/octet-stream");
            // The encoding must be set before getWriter so that the writer encodes UTF-8, matching
            // the XML declaration written by printHeader.
            res.setCharacterEncoding("UTF-8");
            res.setHeader("Content-Disposition", "attachment; filename=dataModel.xml");
            PrintWriter pw = res.getWriter();

            // The model has the following parts
            printHeader(pw);
            // Nesting: printStartContent opens the project model and its namespace, printModel
            // writes a complete inner model plus data types, and printEndContent closes what
            // printStartContent opened.
            printStartContent(pw);
            printModel(pw);
            printEndContent(pw);
            printTrailer(pw);

            
            /*
             * Flush the writer.
             */
            pw.flush();
            pw = null;
        } catch (RepositoryException e) {
            // The client sees a 500 status whose message carries the repository exception text.
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error writing data model: " + e.toString());
        }
    }

    /**
     * Print the header of the XMI file.
     *
     * @param writer
     */
    private static void printHeader(PrintWriter writer) {
        writer.println("<?xml version = \"1.0\" encoding = \"UTF-8\"?>");
        writer.println("<XMI xmi.version = \"1.1\" xmlns:UML=\"href://org.omg/UML/1.3\">");
        writer.println("<XMI.header>");
        writer.println("  <XMI.documentation>");
        writer.println("    <XMI.owner>www.acme.example</XMI.owner>");
        writer.println("    <XMI.contact>Acme</XMI.contact>");
        writer.println("    <XMI.exporter>Acme Development Tools</XMI.exporter>");
        writer.println("    <XMI.exporterVersion>1.0</XMI.exporterVersion>");
        writer.println("    <XMI.notice>Acme Pte Ltd</XMI.notice>");
        writer.println("  </XMI.documentation>");
        // Declares UML 1.3 as the metamodel, consistent with the UML namespace on the root
        // element.
        writer.println("  <XMI.metamodel xmi.name = \"UML\" xmi.version = \"1.3\"/>");
        writer.println("</XMI.header>");
    }

    /**
     * Start writing the model.
     * @param writer
     */
    private static void printStartContent(PrintWriter writer) {
        writer.println("<XMI.content>");
        // The inner Design Model names this id as its namespace, so the two ids must stay in step.
        writer.println("<UML:Model xmi.id=\"UMLProject.1\"  name=\"Contoso Model\">");
        writer.println("<UML:Namespace.ownedElement>");
    }

    /**
     * Write the model.
     *
     * @param writer
     * @throws RepositoryException
     */
    private static void printModel(PrintWriter writer) throws RepositoryException {

        //	Map FSA DD attribute types to UML type IDs
        Map<String, String> fsaTypeMap = new HashMap<String, String>();
        // First stage of a two-stage lookup, from exact, case-sensitive type description to type
        // id. The second stage maps id to a display name. Several ids share a name (DECIMAL,
        // NUMERIC and REAL all become Double), yet each id still gets its own DataType element.
        fsaTypeMap.put("TIMESTAMP", "UMLType.1");
        fsaTypeMap.put("CHAR", "UMLType.2");
        fsaTypeMap.put("DOUBLE", "UMLType.3");
        fsaTypeMap.put("INT", "UMLType.4");
        fsaTypeMap.put("VARCHAR", "UMLType.5");
        fsaTypeMap.put("BIGINT", "UMLType.6");
        fsaTypeMap.put("DECIMAL", "UMLType.7");
        fsaTypeMap.put("NUMERIC", "UMLType.8");
        fsaTypeMap.put("REAL", "UMLType.9");
        fsaTypeMap.put("INTEGER", "UMLType.10");
        fsaTypeMap.put("SMALLINT", "UMLType.11");
        fsaTypeMap.put("LONG", "UMLType.12");
        fsaTypeMap.put("DATETIME", "UMLType.13");
        fsaTypeMap.put("TIME", "UMLType.14");
        fsaTypeMap.put("TEXT", "UMLType.15");
        fsaTypeMap.put("BLOB", "UMLType.16");
        fsaTypeMap.put("IDENTITY", "UMLType.17");
        fsaTypeMap.put("DATE", "UMLType.18");
        fsaTypeMap.put("BOOLEAN", "UMLType.19");

        // Map the UML type IDs to UML data type names
        Map<String, String> umlTypeMap = new HashMap<String, String>();
        // Every id produced by fsaTypeMap has an entry here, so each resolved attribute type
        // refers to a DataType element that is written at the end of this method.
        umlTypeMap.put("UMLType.1", "DateTime");
        umlTypeMap.put("UMLType.2", "CharacterString");
        umlTypeMap.put("UMLType.3", "Double");
        umlTypeMap.put("UMLType.4", "Integer");
        umlTypeMap.put("UMLType.5", "String");
        umlTypeMap.put("UMLType.6", "Long");
        umlTypeMap.put("UMLType.7", "Double");
        umlTypeMap.put("UMLType.8", "Double");
        umlTypeMap.put("UMLType.9", "Double");
        umlTypeMap.put("UMLType.10", "Integer");
        umlTypeMap.put("UMLType.11", "Integer");
        umlTypeMap.put("UMLType.12", "Long");
        umlTypeMap.put("UMLType.13", "DateTime");
        umlTypeMap.put("UMLType.14", "DateTime");
        umlTypeMap.put("UMLType.15", "String");
        umlTypeMap.put("UMLType.16", "Blob");
        umlTypeMap.put("UMLType.17", "Integer");
        umlTypeMap.put("UMLType.18", "DateTime");
        umlTypeMap.put("UMLType.19", "Boolean");

        //	This is a model element
        writer.println("<UML:Model xmi.id=\"UMLModel.4\" " +
                "name=\"Design Model\" visibility=\"public\" " +
                "isSpecification=\"false\" namespace=\"UMLProject.1\" " +
                "isRoot=\"false\" isLeaf=\"false\" " +
                "isAbstract=\"false\">");
        writer.println("<UML:Namespace.ownedElement>");

        int ecnt = 0;

        // This is a class element
        Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
        // Entities arrive in alphabetic order, so classes appear in the file in that order.
        while (enumx.hasMoreElements()) {
            DDEntity entity = enumx.nextElement();
            String scopeType = entity.getScopeType();
            String name = entity.getName();
            String id = entity.getId();
            // Only entities with scope type "D" become classes; all others are skipped and write
            // nothing.
            if ((scopeType.equals("D"))) {
                // The class id is "UMLClass." plus the entity id; each attribute's owner attribute
                // repeats this value to link back to the class.
                writer.println("<UML:Class xmi.id=\"UMLClass." + id + "\" name=\"" + name + "\" visibility=\"public\" isSpecification=\"false\" namespace=\"UMLModel.4\" isRoot=\"false\" isLeaf=\"false\" isAbstract=\"false\" isActive=\"false\">");

                writer.println("\t<UML:Classifier.feature>");

                //	The attributes are written inside the class element
                Mapping mapping = new Mapping(entity);
                // Each mapping row contributes one attribute, taken from its first attribute
                // (index 0).
                Enumeration<MappingRow> enumxa = mapping.getRows();

                int acnt = 0;
                while (enumxa.hasMoreElements()) {
                    MappingRow row = enumxa.nextElement();
                    DDAttribute mainAttrib = row.getAttribute(0);
                    String attname = mainAttrib.getName();
                    String atttype = mainAttrib.getTypeDescription();

                    // Type descriptions such as VARCHAR(n) fall back to the VARCHAR type
                    String attTypeId = fsaTypeMap.get(atttype);
                    if (attTypeId == null) {
                        if (atttype.indexOf("VARCHAR") >= 0) {
                            attTypeId = fsaTypeMap.get("VARCHAR");
                        }
                        if (attTypeId == null) {
                            // When the type is still unmapped, the attribute is written anyway and
                            // string concatenation puts the literal text null in its type
                            // attribute.
                            logger.debug("attribute type is " + atttype);
                        }
                    }

                    String attid = mainAttrib.getId();
                    // The attribute id is "UMLAttribute." plus the dictionary attribute id, and
                    // type holds the UMLType id resolved above.
                    writer.println("\t\t<UML:Attribute xmi.id=\"UMLAttribute." + attid + "\" " +
                            "name=\"" + attname + "\" " +
                            "visibility=\"public\" isSpecification=\"false\" " +
                            "ownerScope=\"instance\" " +
                            "changeability=\"changeable\" " +
                            "targetScope=\"instance\" " +
                            "type=\"" + attTypeId + "\" " +
                            "owner=\"UMLClass." + id + "\"" +
                            "/>");
                    acnt++;
                }
                writer.println("\t</UML:Classifier.feature>");
                writer.println("</UML:Class>");
                ecnt++;
            }
        }
        // Now, the stereotype
        writer.println("<UML:Stereotype xmi.id=\"X.10\" name=\"designModel\" extendedElement=\"UMLModel.4\"/>");
        // Closes the inner Design Model; the outer project model stays open until printEndContent.
        writer.println("</UML:Namespace.ownedElement>");
        writer.println("</UML:Model>");

        // Write an element for each UML data type
        Iterator<String> it = umlTypeMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = umlTypeMap.get(key);
            writer.println("<UML:DataType xmi.id=\"" + key + "\" name=\"" + value + "\" visibility=\"public\" isSpecification=\"false\" isRoot=\"false\" isLeaf=\"false\" isAbstract=\"false\"/>");
        }
    }

    /**
     * End the writing of the model
     * @param writer
     */
    private static void printEndContent(PrintWriter writer) {
        // Closes the namespace and project model opened by printStartContent, then the content
        // section.
        writer.println("</UML:Namespace.ownedElement>");
        writer.println("</UML:Model>");
        writer.println("</XMI.content>");
    }

    /**
     * Write the end of the XMI file.
     *
     * @param writer
     */
    private static void printTrailer(PrintWriter writer) {
        // Closes the root XMI element opened in printHeader.
        writer.println("</XMI>");
    }

}
