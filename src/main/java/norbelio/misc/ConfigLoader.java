/*
 * Reads a module's XML configuration file, puts translated text into the elements marked
 * translate='true', and registers each element that has both a mode and a name attribute with the
 * UimHelper under its name. Both constructors run the same fixed sequence. Init loads the file
 * into configXData, then TranslateElements rewrites that document in place. The loader then stores
 * itself in the helper under CONFIG_MODULE_DATA_NAME, and setModuleXml registers the definitions.
 * getConfigLoaderForModule later fetches the stored loader back, and GetXData and GetXml read
 * sub-elements of the same loaded document.
 */
package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcException;

import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.repository.RepositoryException;

/**
 * Loads a module's XML config file, translates marked elements and
 * registers the contained definitions with the UimHelper.
 */
public class ConfigLoader
 {
 	/**
 	 * Key used both when a constructor stores the loader in the UimHelper and when
 	 * getConfigLoaderForModule reads it back, so the two must stay the same.
 	 */
 	public static String CONFIG_MODULE_DATA_NAME = "ConfigLoaderData";
 	private String CONFIG_DIRECTORY = "conf";
 	/**
 	 * Set by both constructors before Init runs, and used in the error messages of Init and
 	 * setModuleXml.
 	 */
 	private String CONFIG_FILENAME = null;

 	/**
 	 * Stays null until Init parses the file. Init throws on any failure, so a loader whose
 	 * constructor returned always has a document here.
 	 */
 	private XData configXData = null;
	private HttpServletRequest req = null;
	private HttpServletResponse res = null;
	private String className = null;
	private ServletUiModule module = null;
	/**
	 * Left null by the first constructor, in which case the pageDefinition element keeps the
	 * script written in the XML.
	 */
	private String initFunction = null;

	private Logger logger = LoggerFactory.getLogger(ConfigLoader.class);


 	/**
 	 * Returns a sub XData element from the current config. data
 	 * @param xpath
 	 * @return
 	 * @throws XpcException
 	 */
 	public XData GetXData(String xpath) throws XpcException, XDataException, XDataNotFoundException
 	{
 		XData config = getConfigXData();

 		// Only the match at index 0 is used, so an xpath that matches several elements returns the
 		// first one.
 		Node node = config.getNode(xpath, 0);
 		return new XData(node);
 	}

 	/*
 	 * Returns the XML of a sub element from the current config. data
 	 * @param xpath
 	 * @return
 	 * @throws XpcException
 	 */
 	public String GetXml(String xpath) throws XpcException, XDataException, XDataNotFoundException
 	{
 		XData config = getConfigXData();

 		// Same lookup as GetXData, but it returns the element serialised as an XML string instead
 		// of wrapped.
 		Node node = config.getNode(xpath, 0);
 		XData nodeXData = new XData(node);

 		return nodeXData.getXml();
 	}


	 /**
	 * Constructor
	 * @param configDirectory
	 * @param configFileName
	 * @param req
	 * @param res
	 * @param className
	 * @param uh
	 * @throws XpcException
	 * @throws XDataException
	 */
	public ConfigLoader(String configDirectory, String configFileName,
							HttpServletRequest req, HttpServletResponse res,
							String className, ServletUiModule module, UimHelper uh) throws XpcException,XDataException
 	{
 		this.CONFIG_FILENAME = configFileName;
 		this.CONFIG_DIRECTORY = configDirectory;
 		this.req = req;
 		this.res = res;
 		this.className = className;
 		this.module = module;
 		// The order matters: translation must edit the loaded document before setModuleXml
 		// registers elements from it, and Init must come first or both would have no document.
 		Init();
 		TranslateElements();
 		// The loader is stored before registration, so it is already in the helper even if
 		// setModuleXml then throws.
 		uh.setValue(CONFIG_MODULE_DATA_NAME, this);
 		setModuleXml(uh);
 	}

	public ConfigLoader(String configDirectory, String configFileName,
									HttpServletRequest req, HttpServletResponse res,
									String className, ServletUiModule module, UimHelper uh,String initFunction) throws XpcException,XDataException
 	{
 		this.CONFIG_FILENAME = configFileName;
 		this.CONFIG_DIRECTORY = configDirectory;
 		this.req = req;
 		this.res = res;
 		this.className = className;
 		this.module = module;
 		this.initFunction = initFunction;
 		// Same sequence as the other constructor; the only difference is the initFunction stored
 		// just above.
 		Init();
 		TranslateElements();
 		uh.setValue(CONFIG_MODULE_DATA_NAME, this);
 		setModuleXml(uh);
 	}


 	public void setModuleXml(UimHelper uh) throws XpcException
 	{

 		try
 		{
 			NodeList nodes = configXData.getNodeList("//*/*[@mode and @name]");

 			boolean bolTabPresent = false;
 			XData tabXData = null;

 			if(nodes.getLength() > 0)
 			{
 				for(int i = 0; i < nodes.getLength(); i++)
 				{
 					Node node = nodes.item(i);

 					if(node.getNodeType()!= Node.ELEMENT_NODE)
 						continue;

 					XData data = new XData(node);

 					String name = node.getAttributes().getNamedItem("name").getNodeValue();
 					String mode = node.getAttributes().getNamedItem("mode").getNodeValue();

 					/**
 					 * If we get passed the initFunction variable in the constructor,
 					 * then override what we find in the xml
 					 */
 					if(name.equals("pageDefinition") && initFunction != null)
 					{
 						// Only for the element named pageDefinition, and only when a script was
 						// passed in, the javascript under its initFunction child is replaced
 						// before the element is registered.
 						data.replace(data.getNode("/*/initFunction",0),"javascript",initFunction);
 					}
 					uh.setXml(name,data);

 					if(mode.equals("tab"))
 					{
 						bolTabPresent = true;
 						// If several elements have mode "tab", this keeps the last one. For
 						// example, with tabs A then B, TabHelper receives B.
 						tabXData = data;

 					}

 					logger.debug("loading definition --> " + name +":\n" + data.getXml() + "\n");

 				}

 				// Tab setup runs only when at least one tab definition was found and the module is
 				// an AjaxUIM.
 				if(bolTabPresent && (module instanceof AjaxUIM))
 				{
 					AjaxUIM modulePage = (AjaxUIM)module;
 					TabHelper.initForAllTabs(modulePage, uh, 0, tabXData);
 				}

 			}

 		}
 		catch(Exception ex)
 		{
 			// Any failure stops registration at that element and fails the constructor.
 			ex.printStackTrace();
 			throw new XpcException("Error loading the definitions of " + CONFIG_FILENAME + ": " + ex);
 		}
 	}




 	/**
 	 * Returns the current config. data
 	 * @return
 	 * @throws XpcException
 	 */
 	public XData getConfigXData() throws XpcException,XDataException
 	{
 		// Returns the document loaded by Init, with the in-place translations already applied.
 		return configXData;
 	}


 	private void TranslateElements()
 	{
 		try
 		{
 			// The strings are looked up with "phinza" and with className as the lookup context.
 			AltLang lang = new AltLang(req,res,"phinza");

 			NodeList objNodes = getConfigXData().getNodeList("//*/*[@translate = 'true']");
 			if (objNodes.getLength() > 0) {
 				for (int i=0; i<objNodes.getLength(); i++) {

 					Node objNode = objNodes.item(i);
 					// The element's first child is taken as its text. Any exception, such as an
 					// element with no child, ends the loop silently, and the rest of the elements
 					// keep their original text.
 					String value = objNode.getFirstChild().getNodeValue();

 					logger.debug("Translating --> "  + value);

 					value = lang.getString(value, null, className);
 					objNode.getFirstChild().setNodeValue(value);
 				}
 			}

 		}catch(Exception ignore){}

 	}

 	/**
 	 * Loads the document into memory
 	 * @throws XpcException
 	 */
	private void Init()	throws XpcException
	{
		String fileName;
		try {
			// TtConfig.cfgFilename turns the directory and file name into the path that is opened
			// below.
			fileName = TtConfig.cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME);
		} catch (RepositoryException e) {
			throw new XpcException("Could not determine the directory for config file '"
						+ CONFIG_FILENAME + "' : " + e.getMessage());
		}
		try{
	 		FileInputStream is = new FileInputStream(fileName);
	 		configXData = new XData(is);
	 		is.close();

	 		// Ensure the document is valid
	 		configXData.getDocument();

	 	}catch(Exception ex)
		{

	 		// Any read or parse failure, including a missing file, is reported as an XpcException
	 		// that names the resolved path.
	 		throw new XpcException(
	 			"Could not load '" + fileName + "' : " + ex.getMessage());
	 	}
	}






	public static ConfigLoader getConfigLoaderForModule(HttpServletRequest req, HttpServletResponse res,AjaxUIM module,UimHelper uh)
	{
		try
		{
			// The lookup uses only the key, so the request, response and module arguments play no
			// part. A failed lookup or cast returns null instead of throwing.
			ConfigLoader loader = (ConfigLoader)uh.getValue(CONFIG_MODULE_DATA_NAME);
			return loader;
		}catch(Exception ex)
		{
			return null;
		}
	}




 }
