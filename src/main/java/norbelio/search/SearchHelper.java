package norbelio.search;

import java.io.IOException;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * Helpers for opening and closing the Lucene search index.
 * 
 */
public class SearchHelper  {
	
	static Logger logger = LoggerFactory.getLogger(SearchHelper.class);

    // Search fields
    public static final String DATA_DIRECTORY = "local-data";
    public static final String INDEX_FILENAME = "itasmindex0";	// Name of the file storing the index inside the data directory
    public static final String TAG_KEY = "key";
    public static final String TAG_ENTITY_NAME = "entity";
    public static final String TAG_UIM = "uim";
    public static final String TAG_CONTENT = "content";
    public static final String TAG_CONTROL_CODE =		"controlCode";
	public static final String TAG_BARCODE_DOCKEY =		"docKey";
	public static final String TAG_BARCODE_DOCTYPE =	"docType";
    
	
    // Useful for locating exiting/creating new indices
    public static String indexFile() throws RepositoryException {
		// ...index is stored here in one single folder.
    	return TtConfig.cfgFilenameForWriting(DATA_DIRECTORY, INDEX_FILENAME);
    }
   
    /**
     * Opens the existing index for appending, and only if that fails with an IOException builds a
     * fresh one in its place; the second attempt may also throw.
     */
    public static IndexWriter openIndex() throws IOException, RepositoryException {
    	boolean create = false ;
		IndexWriter indexWriter = null;
		
		try {
			// Try to open the existing index
			indexWriter = new IndexWriter(indexFile(), new CJKAnalyzer(), false); // false to open without creating
		} catch (IOException ie) {
			// Index could not be opened, so we create one. 
			create = true;
			// Always true here, since create is set just above.
			if (create) {
				// Create the index
				indexWriter = new IndexWriter(indexFile(), new CJKAnalyzer(), true); // true will overwrite the existing index
			}
		}
		return indexWriter; // writer to add documents to index
    }
   
    /**
     * Unconditionally replaces any existing index at the same location, discarding its documents.
     */
    public static IndexWriter recreateIndex() throws IOException, RepositoryException  {
		IndexWriter indexWriter = null;
		
		indexWriter = new IndexWriter(indexFile(), new CJKAnalyzer(), true); // true will overwrite the existing index
		return indexWriter; // writer to add documents to index
    }
	
    /**
     * Optimizes before closing; an IOException from either step is logged and not rethrown, and
     * close runs even when optimize fails.
     */
    public static void closeIndex(IndexWriter writer) {
    	try {
			try {
				writer.optimize();
			} finally {
				writer.close();
			}
		} catch (IOException ie) {
			logger.error("IOException closing Lucene IndexWriter: "+ie.getMessage());
		}	
    }
}
