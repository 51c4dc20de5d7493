package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.UimRegister;

/**
 * Demonstration module with a hierarchy section (0) and a details section (1), matching the order
 * of sections in the page definition.
 */
public class PhinzaHierarchyUIM extends AjaxUIM
{
	private static final long serialVersionUID = -8229453104810732629L;

	private static UimRegister register = new UimRegister();
	public UimRegister getRegisteredItems() { return register; }
	
	
	/**
	 * Used to figure out JSP stuff for handling a request..
	 */
	private final static String PAGE_JSP = "/hierarchy/itasmHierarchy.jsp";
	/**
	 * Must match the name passed to FsaHierarchy so handler() can fetch it from the UI module.
	 */
	public final static String HIERARCHY_NAME = "testHierarchy";
	public final static String	VARIABLE_HEADING		= "heading";
	public static final int SECTION_HIERARCHY = 0;
	public static final int SECTION_DETAILS = 1;
	
	/**
	 * 
	 * @throws UiModuleException
	 */
	public PhinzaHierarchyUIM( ) throws UiModuleException {
		super();
	}
	
	/**
	 * 
	 */
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Set the heading for the page.
		uh.setValue(VARIABLE_HEADING, "Hierarchy");

		/*
		 * Set up the TT page definition.
 		 */
		String xml = "" +
			"<multiPartScreen>\n" +
			"  <section>\n" +
			"    <mode>hierarchy</mode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>details</mode>\n" +
			"  </section>\n" +
			"</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));

		/*
		 * Construct the hierarchy.
		 */
		FsaHierarchy h = new FsaHierarchy(this, uh, 
				0,							// Section
				"hierarchy",				// Section mode (for client-server mode)
				HIERARCHY_NAME,				// Hierarchy name
				"style3",					// Style
				"a",						// Sub-style
				FsaHierarchy.MODE_SERVER_SIDE,	// Client-server mode
				FsaHierarchyNode.STATE_COLLAPSED,	// State after collapse
				false,						// Allow drag-drop
				true,						// Allow selection
				false,						// Delay collapse/expand
				null,						// Function to call on select
				null,						// Function to call on expand
				null						// Function to call on collapse
			);
		
	    /*
	     * The root node is called wally, and starts expanded.
		 */
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// Created with a null parent, so this node becomes the hierarchy's root.
		PhinzaHierarchyNode wally = new PhinzaHierarchyNode(h, null, "wally", "New Wally");
		// Expanding the root loads its children straight away, before the first display.
		wally.setState(security, this, uh, FsaHierarchyNode.STATE_EXPANDED);
		h.setSelectedNode(wally);
		
		return true;	// Continue
	}


	/*
	 * 
	 * 
	 * 
	 * =================================================================================
	 * Methods called by internal routines to handle an HTTP request.
	 * =================================================================================
	 * 
	 * 
	 * 
	 * 
	 */

	/**
	 * 
	 */
	public UimResult firstTimeHandler(UimHelper uh)
		throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		/*
		 * Generate the first display.
		 */
		return forward_internal(req, res, PAGE_JSP);
	}

	/**
	 * 
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		if(sectionNo == SECTION_HIERARCHY) {
			// Fetches the instance stored by the FsaHierarchy constructor during init().
			FsaHierarchy h = (FsaHierarchy) uh.getValue(FsaHierarchy.uimVariableName(HIERARCHY_NAME));
			return h.handleRequest(req, res, this, uh);
			
		} else {
			throw new EvnoriaException("Unknown section "+sectionNo);
		}
	}

}
