/*
 * Holds a page name, section and mode for a screen, and can turn a section string into its number.
 */
package norbelio.misc;

import com.evnoria.ui.UiModuleException;

/**
 * A simple class to define the section and mode of a screen.
 */
@Deprecated
public class RegisteredSectionMode {
	/**
	 * Keeps the default "page" when the two-argument constructor is used.
	 */
	private String page = "page";
	private String section;
	private String mode;
	
	protected RegisteredSectionMode(String page, String section, String mode)
		{
		this.page = page;
		this.section = section;
		this.mode = mode;
		}
	
	protected RegisteredSectionMode(String section, String mode)
		{
		this.section = section;
		this.mode = mode;
		}

	public String getPage()
		{
		return page;
		}

	/**
	 * For example, "section3" gives 3 and "2" gives 2, while null or "" gives -1; "sectionX" fails
	 * parseInt and is rethrown as UiModuleException.
	 */
	@Deprecated 
	public int getSectionNo() throws UiModuleException
		{
		try
			{
			if(section==null || section.equals(""))
				return -1;
			String s = section;
			if(s.startsWith("section"))
				{
				s = s.substring("section".length());
				}
			return Integer.parseInt(s);
			}
		catch(NumberFormatException e)
			{
			throw new UiModuleException("RegisteredSectionMode.getSectionNo() - section is not an integer: " + section);
			}
		}
	public String getSection()
		{
		return section;
		}
	public String getMode()
		{
		return mode;
		}
	@Override
	public String toString()
		{
		return "" + section + "/" + mode;
		}		
}
