package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import norbelio.repository.RepositoryException;

/**
 * Mapping of stylesheets to their alternates for the current stylesheet type.
 */
public class StyleSheetsConfig  {
	/**
	 * Maps base stylesheet to alternate for the current type. It is replaced as a whole when the
	 * config is loaded.
	 */
	private static Hashtable<String,String> htStyleSheets = new Hashtable<String,String>();
	private static boolean configLoaded = false;

	
	/**
	 * If the config file has not been loaded, load it now.
	 * 
	 * @throws RepositoryException
	 */
	private static void checkConfigIsLoaded()
	throws RepositoryException
	{
		boolean alwaysReload = false; // Set to true if you're messing about with this file.
		
		// The unsynchronized check skips the lock once loaded, and the check inside the lock stops
		// a second thread loading again.
		if (! configLoaded  || alwaysReload) {
			synchronized(htStyleSheets) {
				if (configLoaded) {
					// Just been loaded in another thread
					return;
				}
				// Marked loaded before reading, so a failed load is not retried. Later lookups use
				// whatever was put in the map.
				configLoaded = true;
				htStyleSheets = new Hashtable<String,String>(); 
	
				String path = TtConfig.cfgFilename("conf", "stylesheets.conf");
				try {
                    
				    
                    // Check if there is a "current style Sheet" specified
                    Properties props = null;
                    String propName = TtConfig.cfgFilename("conf", "stylesheet_current_type.conf");
                    // The current-type file is required. Any IOException, including a missing
                    // file, becomes a RepositoryException.
                    try {
                        FileInputStream is = new FileInputStream(propName);
                        props = new Properties();
                        props.load(is);
                        is.close();
                    } catch(IOException e) {
                        throw new RepositoryException("Could not load '" + propName + "'");
                    }
                    // The "type" property is compared after trimming.
                    String type = props.getProperty("type").trim();
                    
                    
                    // Load the configuration file
					FileInputStream is = new FileInputStream(path);
					XData data = new XData(is);
					is.close();
					XNodes record;
					
					// Read the stylesheets
					record = data.getNodes("/*/stylesheet");
					record.first();
					while (record.next()) {
					    String base = record.getText("base");

					    // Get the alternate
                        XNodes alternates = record.getNodes("alternate");
                        while(alternates.next()) {
                            String altType = alternates.getText("type");
                            // Only alternates for the current type are kept. A later match for the
                            // same base overwrites an earlier one.
                            if (altType.equals(type)) {
                                // Here is the alternate CSS we want to use
                                String altCSS = alternates.getText("alt");
                                htStyleSheets.put(base, altCSS);
                                
                            }
                        }

						
					}
				} catch(FileNotFoundException e) {
					throw new RepositoryException("Fatal Error: Could not read configuration file (" + path + "):\n" + e);
				} catch(IOException e) {
					throw new RepositoryException("Fatal Error: Could not read configuration file (" + path + "):\n" + e);
				} catch(XDataException e) {
					throw new RepositoryException("Fatal Error: Corrupt configuration file (" + path + "):\n" + e);
				}
			}
		}
	}
	
	
	/**
	 * Get the alternate stylesheet for a base stylesheet.
	 * 
	 * @param base
	 * @return the alternate stylesheet, or base if there is none
	 */
	public static String getAlternateCSS(String base)
	{
		// Load errors are printed, not thrown, so callers always get a name back.
		try {
		    checkConfigIsLoaded();
		} catch(RepositoryException e) {
		    e.printStackTrace();
		}
		String alternateCSS = htStyleSheets.get(base);
		// A missing or empty alternate falls back to the base name.
		if (alternateCSS == null || alternateCSS.equals("")) {
		    alternateCSS = base;
		}
		return alternateCSS;
	}
}
