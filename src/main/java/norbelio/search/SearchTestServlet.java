/*
 * Serves a test page. Given a search parameter, it queries the Lucene index at
 * SearchHelper.indexFile() for documents whose key field matches the text and whose entity field
 * matches skItemMaster, and lists each hit's id, key and entity. Without the parameter it writes
 * only a form that posts back to the same servlet, and GET is handled exactly like POST.
 */
package norbelio.search;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class SearchTestServlet extends HttpServlet
{
	private static final long serialVersionUID = 6561304012413036701L;
	
	/**
     * Handle a GET request
     *
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    /**
     * Handle a POST request
     *
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    	res.setContentType("text/html;charset=utf-8");
        PrintWriter os = res.getWriter();
    	
    	os.println("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-type\"/></head><body>");
    	String queryStr =req.getParameter("search");
    	
    	// Only a missing parameter shows the form; an empty one goes on to search.
    	if(queryStr == null) {
    		
    		os.println("<BR>");
    		os.println("<FORM ACTION='/ttsvr/servlet/norbelio.search.SearchTestServlet'  METHOD='POST'  >");
    		os.println("<INPUT name='search' value='' type='text' />");
    		os.println("<input type='submit' value='Submit' />");
    		os.println("</FORM>");
    		os.flush();
    		os.println("</body></html>");
    		return;
    	}
    	
    	os.println("Query string is "+escapeHtml(queryStr)+"<BR>");
    	os.flush();
    	IndexReader reader = null;
    	IndexSearcher searcher = null;
    	
    	try {
    		
    		os.println("<b>Starting test 55.... </b><BR>");
    		os.flush();
    		searcher  = new IndexSearcher(SearchHelper.indexFile());
    		
    		// CJKAnalyzer tokenises both query strings. MUST on both clauses means a hit has to
    		// match the text in key and skItemMaster in entity.
    		Analyzer analyzer = new CJKAnalyzer();
    		String[] fields = { "key", "entity"};
    		String[] searchData ={queryStr,"skItemMaster"};
    		BooleanClause.Occur[] flags = new BooleanClause.Occur[] { BooleanClause.Occur.MUST,BooleanClause.Occur.MUST};

    		Query query = MultiFieldQueryParser.parse(searchData, fields, flags,analyzer);
    		
    		Hits hits= searcher.search(query);
    		os.println("No. of hits ="+hits.length()+"<BR>");
    		os.flush();
    		
    		// A count above one is only reported; every hit is still listed below.
    		if(hits.length() > 1)
    		{
    			os.println("More than 1 hit for a delete operation<BR>");
    			
    		}
    		reader= IndexReader.open(SearchHelper.indexFile());
    		
    		for(int i=0; i < hits.length();i++) {
    			
    			int id = hits.id(i);
                Document doc = hits.doc(i);
                String key = doc.get("key");
                String entity = doc.get("entity");
    			os.println("Document id = " + id +"   key=" + key +  "   entity=" + entity + "<BR>");    			
    		}
            // Handles left open by an exception inside the try are closed in the finally block, and
            // the reader opened here is never used for the search.
            reader.close();
            reader = null;
            searcher.close();
            searcher = null;

            os.println("Ending test...<BR>");
            os.flush();
    	}
    	catch (Exception e) {
			
			// The exception text is escaped into the page and its stack trace printed to the
			// server log. The finally block then closes whatever handles are still open.
			os.println(escapeHtml(String.valueOf(e)));
			e.printStackTrace();
		}
    	finally {
    		if (reader != null) {
    			try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
    		}
    		if (searcher != null) {
    			try { searcher.close(); } catch (IOException e) { e.printStackTrace(); }
    		}
    	}
    	os.println("</body></html>");
    	
    }

    // Escape text so it can be written safely into the HTML page
    private static String escapeHtml(String text) {
    	// "&" is replaced first so the entities added after it are not escaped again; "<a&b>"
    	// becomes "&lt;a&amp;b&gt;".
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&#39;");
    }
}
