/*
 * Supplies the settings a sequence-number plugin works from: a database context resolved from the
 * caller's security details, a sequence name read from the request element, and a fixed table
 * named sequence with a name column and a sequence column. Only the sequence name depends on the
 * request; the table and column names ignore the element passed in.
 */
package norbelio.xpc;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Element;

import norbelio.misc.MiscInternal;

////////////////////////////////////////////////////////////////////////////////
public class SequencePluggin extends com.evnoria.sql.SequencePluggin
///////////////////////////////////////////////////////
{
    //////////////////////////////////////////////////////////////////////////////
    // Public interfaces
    //////////////////////////////////////////////////////////////////////////////
    public DatabaseContext getContext(XpcSecurity securityDetails)
    	throws XpcException
    {
        return MiscInternal.getContextFromSecurity(securityDetails);
    }


    ////////////////////////////////////////////////////////////////
    public String getName(Element elem)
    	throws XpcException
    ////////////////////////////////////////////////////////////////
    {
		try {
	    	XData input = new XData(elem);
	    	// The path //sequenceName matches a sequenceName element at any depth under the
	    	// wrapped element, so its nesting does not matter.
	    	String sequenceName = input.getText("//sequenceName");
			// An empty result, as for a missing or blank parameter, is rejected rather than used
			// as a name.
			if (sequenceName.equals("")) {
				throw new XpcException("Pluggin '" + getClass().getName() + "' called without 'sequenceName' parameter"); 
			}
			return sequenceName;
		} catch (XDataException e) {
			throw new XpcException("Pluggin '" + getClass().getName() + "' internal error: " + e);
		}
    }

	////////////////////////////////////////////////////////////////
	public String getNameColumn(Element elem)
		throws XpcException
	////////////////////////////////////////////////////////////////
	{
		return "name" ;
	}
	
	////////////////////////////////////////////////////////////////
	public String getNumberColumn(Element elem)
		throws XpcException
	////////////////////////////////////////////////////////////////
	{
		// This column has the same name, sequence, as the table returned by getTable.
		return "sequence" ;
	}

	////////////////////////////////////////////////////////////////
	public String getTable(Element elem)
		throws XpcException
	////////////////////////////////////////////////////////////////
	{
		return "sequence" ;
	}
}
