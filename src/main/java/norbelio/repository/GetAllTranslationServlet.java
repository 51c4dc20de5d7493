/*
 * Builds a sorted translation list and sends it as a download. It reads text and
 * alternate-language pairs from the strings table, entity and attribute headings, menu and
 * menu-option labels, menu-option descriptions, and UI-module labels and short labels. Each pair
 * becomes a line "text=alternate" in AllTranslation.txt in the working directory, and that file is
 * then streamed back. Duplicates are dropped through textInSet, so the first query to supply a
 * text decides its alternate. GET is handled like POST, and errors go to UiModule.handleException
 * with the configured error URL.
 */
package norbelio.repository;

import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.TtConfig;

public class GetAllTranslationServlet extends HttpServlet {
    private static final long serialVersionUID = -2082583553674084335L;

    public void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException 
    {
       doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException 
    {
       // TtConfig supplies the error URL that the outer catch hands to UiModule.handleException.
       UiModuleApplicationUrls applicationUrls = new TtConfig();
       try {
       Context con = null;
       Connection cdb = null;
       Statement stmt = null;
       ResultSet result = null;
       // The first exception is held here so the database resources are closed before it is thrown
       // again.
       Exception failure = null;
       try{

    	   con = new Context();
    	   cdb = con.getConnection();
    	   stmt = cdb.createStatement();
    	   String text = "";
    	   String altText = "";
    	   // seen holds bare texts for the duplicate test. entries holds whole output lines, which
    	   // the TreeSet sorts by text first.
    	   HashSet<String> seen = new HashSet<String>();
    	   TreeSet<String> entries = new TreeSet<String>(); 
    	   result = stmt.executeQuery(
              "SELECT string, alternate FROM strings");
    	   while(result.next()) {
    		   // getString() can return null, and trim() would then throw; such an error is caught
    		   // by the catch below and reported after the database resources are closed.
    		   text = result.getString("string").trim();
    		   altText = result.getString("alternate");
    		   // The order of the queries matters. For example, if strings holds "Customer", a
    		   // later heading "customers" is skipped, and the first pair is the one kept.
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   // Java string concatenation writes a null alternate as the word null, for
    			   // example "Order=null".
    			   entries.add(text + "=" + altText);
    		   }
    	   }

    	   result.clearWarnings();

    	   altText = "";
    	   // Empty or null headings are filtered in SQL, and rows whose entity_name is primitive
    	   // are left out.
    	   String query = "SELECT heading, heading_alt_lang FROM entity WHERE entity_name <> 'primitive' AND heading IS NOT NULL AND heading !=''";
    	   // Running a new query on the same Statement closes the previous ResultSet, so result
    	   // can be reassigned each time.
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("heading").trim();
    		   altText = result.getString("heading_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
     	   result.clearWarnings();
 
    	   altText = "";
     	   query = "SELECT heading, heading_alt_lang FROM attribute WHERE entity_name <> 'primitive' AND heading IS NOT NULL AND heading !=''";
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("heading").trim();
    		   altText = result.getString("heading_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
    	   result.clearWarnings();

    	   altText = "";
    	   query = "SELECT label, label_alt_lang FROM menu WHERE label IS NOT NULL AND label !=''";
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("label").trim();
    		   altText = result.getString("label_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
    	   result.clearWarnings();

    	   altText = "";
    	   query = "SELECT label, label_alt_lang FROM menu_option WHERE label IS NOT NULL AND label !=''";
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("label").trim();
    		   altText = result.getString("label_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
    	   result.clearWarnings();

    	   altText = "";
    	   query = "SELECT description, description_alt_lang FROM menu_option WHERE description IS NOT NULL AND description !=''";
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("description").trim();
    		   altText = result.getString("description_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
    	   result.clearWarnings();
    	   
    	   
    	   altText = "";
    	   query = "SELECT label, label_alt_lang FROM uimodule WHERE label IS NOT NULL AND label !=''";
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("label").trim();
    		   altText = result.getString("label_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
    	   result.clearWarnings();
    	   
    	   altText = "";
    	   query = "SELECT short_label, short_label_alt_lang FROM uimodule WHERE short_label IS NOT NULL AND short_label !=''";
    	   result = stmt.executeQuery(query);
    	   while(result.next()) {
    		   text = result.getString("short_label").trim();
    		   altText = result.getString("short_label_alt_lang");
    		   if (isEmpty(text) == false && textInSet(text, seen) == false) {
    			   seen.add(text);
    			   entries.add(text + "=" + altText);
    		   }
    	   }
    	   

    	   String txt = "";
    	   OutputStreamWriter	out;
    	   // The "Unicode" charset is Java's UTF-16 with a byte-order mark. The file is
    	   // overwritten on every request.
    	   out = new OutputStreamWriter(new FileOutputStream("AllTranslation.txt"), "Unicode");
    	   Iterator<String> iter = entries.iterator();
    	   while(iter.hasNext()) {
    		   txt = iter.next();
    		   // Lines are joined with a bare "\n", whatever the platform.
    		   out.write(txt + "\n");
    	   }
    	   out.close();    	   

       } catch (Exception e) {
    	   // Any failure, including a database failure, is logged here and passed on to the error
    	   // handling below once the database resources are closed.
    	   System.err.println("Error writing to file");
    	   failure = e;
       } 
       // The resources are closed before failure is thrown. That rethrow is then caught by the
       // outer Throwable handler and reported to the client.
       result.close();
       stmt.close();
       cdb.close();
       if (failure != null) {
          throw failure;
       }

       

       res.setContentType("application/octet-stream");
       // The headers make the browser save the response as AllTranslation.txt rather than show it.
       res.setHeader("Content-Disposition", "attachment; filename=AllTranslation.txt");

       ServletOutputStream out = res.getOutputStream();
       FileInputStream in = null;
       try {
          in = new FileInputStream("AllTranslation.txt");
          int bytesRead;
          byte[] buffer = new byte[4096];
          // The file just written is copied to the response in 4096-byte chunks until read returns
          // -1.
          while((bytesRead = in.read(buffer)) != -1){
             out.write(buffer, 0, bytesRead);
          }
       } finally {
          if (in != null){
             in.close();
          }
       }
       
       } catch (Throwable t) {
          UiModule.handleException(this, req, res, t, applicationUrls.getErrorUrl(req, res));
       }
    }


    // A text counts as already present if it matches an entry ignoring case,
    // or differs from it only by a trailing "s".
    public boolean textInSet(String text, HashSet<String> seen) {
    	// This is a linear scan, so each new text costs one comparison per text already kept. For
    	// example, a seen entry "Order" matches the text "orders" through the trailing "s" test.
    	Iterator<String> iter = seen.iterator();
    	String temp;
    	while(iter.hasNext()) {
    		temp = iter.next();
    		temp.trim();
    		text.trim();
    		if (temp.equalsIgnoreCase(text) || 
    				temp.equalsIgnoreCase(text + "s")
    				|| text.equalsIgnoreCase(temp + "s")) {
    			return true;
    		}
    	}
    	return false;
    }
    
    
    public boolean isEmpty(String text) {
    	// Text made only of whitespace counts as empty. A null text throws NullPointerException
    	// because trim is called on it.
    	if (text.trim().length() > 0) {
    		return false;
    	}
    	return true;
    }

}
