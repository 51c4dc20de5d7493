/*
 * Runs the main-menu search as a one-section Ajax screen. init stores the page definition and the
 * incoming searchString. The handler answers two section-0 operations: search runs the query and
 * keeps the result as searchHits, and select reads a hit back from searchHits by number and jumps
 * to the hit's module. The search method queries the index and returns hits as XML. Because select
 * reads searchHits, a search must have run in the same session before any select.
 */
package phinza.search;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.search.SearchHelper;

/**
 * The main menu's search (input searchString): looks the string up in the key and content of
 * the documents of the search index (SearchHelper.indexFile()) and lists the hits in section 0
 * (op=search); a hit whose document names a uim enters that module with the document's key and
 * entity (op=select, hit = its number), and comes back here when it exits. cancel returns to the
 * menu.
 */
public class SearchUIM extends AjaxUIM
{
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(SearchUIM.class);

	/**
	 * Shared by every instance, so the results panel is registered once when the class loads.
	 */
	private static UimRegister register = new UimRegister();

	@Override
	public UimRegister getRegisteredItems()
	{
		return register;
	}

	private static final RPanel P_results = register.panel("results");

	public SearchUIM() throws UiModuleException
	{
	}

	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		// The page's start-up script, which sets up the callbacks of section 0.
		String initFunction =
			"function initialisePage()\n" +
			"{\n" +
			" appSetCallbacks(0);\n" +
			"}\n";
		// One section whose only mode, and starting mode, is results.
		String xml = "<multiPartScreen>\n" +
					 "  <section>\n" +
					 "    <mode>results</mode>\n" +
					 "    <initialMode>results</initialMode>\n" +
					 "  </section>\n" +
					 "  <initFunction>\n" +
					 "    <name>initialisePage</name>\n" +
					 "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
					 "  </initFunction>\n" +
					 "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));
		// Copied into the session here so later search requests run on the menu's input.
		uh.setValue("searchString", uh.getInput("/*/searchString"));
		return true;
	}

	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{
		return forwardToPage(uh.getRequest(), uh.getResponse());
	}

	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		String operation = req.getParameter("op");

		if (sectionNo == 0 && "search".equals(operation)) {
			// The hits are stored so that a later select can look them up by position.
			uh.setXml("searchHits", search(uh.getString("searchString")));
			return uh.forwardToPanel(0, P_results);
		}
		if (sectionNo == 0 && "select".equals(operation)) {
			// hit is the number of the chosen hit, the same order in which search wrote them. It
			// fails if that hit cannot be selected or its document names no uim.
			XNodes hit = uh.getXml("searchHits", 2).getNodes("/*/hit");
			if (!hit.setPos(uh.getRequestInteger("hit")) || hit.getText("uim").equals("")) {
				throw new UiModuleException("No module for search hit " + req.getParameter("hit"));
			}
			// The target module receives the hit's key and entity as its input data.
			XData input = new XData(
					"<inputData>\n" +
					"  <key>" + XData.xmlFmt(hit.getText("key")) + "</key>\n" +
					"  <entity>" + XData.xmlFmt(hit.getText("entity")) + "</entity>\n" +
					"</inputData>\n");
			return jumpForwardToModule(req, res, uh, hit.getText("uim"), input, null);
		}
		// Any other operation, or any section other than 0, is rejected.
		throw new ServletException("Unknown operation '" + operation + "'");
	}

	/**
	 * The documents of the index whose key or content matches searchString, as
	 * &lt;hits&gt;&lt;hit&gt; (key, entity, uim); &lt;noIndex/&gt; when there is no index. An
	 * empty searchString finds nothing.
	 */
	private XData search(String searchString) throws EvnoriaException, IOException
	{
		String indexFile = SearchHelper.indexFile();
		// A missing index is reported as <noIndex/> instead of an error.
		if (!IndexReader.indexExists(indexFile)) {
			return new XData("<noIndex/>");
		}
		StringBuffer xml = new StringBuffer("<hits>\n");
		// A blank string skips the searcher and returns an empty <hits> list.
		if (!searchString.trim().equals("")) {
			IndexSearcher searcher = new IndexSearcher(indexFile);
			try {
				String[] fields = { SearchHelper.TAG_KEY, SearchHelper.TAG_CONTENT };
				// SHOULD on both fields means a document matches if either its key or its content
				// matches.
				BooleanClause.Occur[] flags = { BooleanClause.Occur.SHOULD, BooleanClause.Occur.SHOULD };
				Query query = MultiFieldQueryParser.parse(searchString, fields, flags, new CJKAnalyzer());
				Hits hits = searcher.search(query);
				logger.debug("Search '" + searchString + "': " + hits.length() + " hits");
				for (int i = 0; i < hits.length(); i++) {
					// Hits come in Lucene's ranked order. That order is what the select
					// operation's hit number counts against.
					Document doc = hits.doc(i);
					xml.append("  <hit>\n");
					xml.append("    <key>" + XData.xmlFmt(doc.get(SearchHelper.TAG_KEY)) + "</key>\n");
					xml.append("    <entity>" + XData.xmlFmt(doc.get(SearchHelper.TAG_ENTITY_NAME)) + "</entity>\n");
					xml.append("    <uim>" + XData.xmlFmt(doc.get(SearchHelper.TAG_UIM)) + "</uim>\n");
					xml.append("  </hit>\n");
				}
			} catch (org.apache.lucene.queryParser.ParseException e) {
				// Query syntax errors become an EvnoriaException carrying the search string.
				throw new EvnoriaException("Invalid search '" + searchString + "': " + e.getMessage());
			} finally {
				// The searcher is closed even when parsing or searching throws.
				searcher.close();
			}
		}
		xml.append("</hits>\n");
		return new XData(xml.toString());
	}
}
