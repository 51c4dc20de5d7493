/*
 * Turns an exception into an XML error reply that holds a return code, a description and a text
 * dump of the stack. The constructors copy the message from a wrapped IOException or
 * EvnoriaException, and the latter also supplies its error code, while the no-argument form keeps
 * code 0 and the generic description. getXml builds the reply by calling
 * displayStackTraceInformation for every frame, which in turn uses the public static name helpers
 * to split each frame's class name on its last '.' and '$'.
 */
package norbelio.flex;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;

public class FlexException extends Exception
{
	/**
	 * Stays 0 unless the exception was built from an EvnoriaException.
	 */
	int errorCode = 0;
	/**
	 * getXml inserts this text as it is, without passing it through XData.xmlFmt as it does the
	 * stack text.
	 */
	String errorDescription = "A generic FlexException has occurred. Please look at the server logs.";
	
	public FlexException()
	{
		super();
	}
	
	public FlexException(IOException ie)
	{
		// The same message serves as both the Throwable message and the description; a null
		// message appears as the text "null" in the XML because of string concatenation.
		super(ie.getMessage());
		
		errorDescription = ie.getMessage();
	}
	
	public FlexException(EvnoriaException de)
	{
		super(de.getMessage());
		
		errorDescription = de.getMessage();
		// This code becomes the returnCode element of getXml.
		errorCode = de.getErrorCode();
	}
	
	/**
	 * Produces
	 * <error><returnCode>…</returnCode><description>…</description><stackTrace>…</stackTrace></error>
	 * as one string with no line breaks between elements.
	 */
	public String getXml()
	{
		String rv = "<error>";
		rv += "<returnCode>"+errorCode+"</returnCode>";
		rv += "<description>"+errorDescription+"</description>";
		
		rv += "<stackTrace>";
		// displayAll is true here, so every frame of this exception's own stack is listed, not its
		// cause's.
		rv += XData.xmlFmt(displayStackTraceInformation(this,true));
		rv += "</stackTrace>";
		
		rv += "</error>";
		return(rv);
	}
	
	/**
	 * Besides returning the text, this writes the stack to standard error and an empty line to
	 * standard output.
	 */
	private String displayStackTraceInformation(Throwable ex, boolean displayAll)
	{
		String rv = "";
		
		if (ex == null)
		{
			rv += "Null stack trace reference! Bailing...";
			return(rv);
		}
		
        rv += "The stack according to printStackTrace():\n";
        // printStackTrace goes to standard error; none of its output ends up in rv.
        ex.printStackTrace();
        rv += "";
        
        
        StackTraceElement[] stackElements = ex.getStackTrace();
        
        // For 1 frame the header reads "The 1 element of the stack trace:"; for 3 it reads "The 3
        // elements".
        if (displayAll)
          rv += "The " + stackElements.length + " element" + ((stackElements.length == 1) ? "" : "s") + " of the stack trace:\n";
        else
          rv += "The top element of a " + stackElements.length + " element stack trace:\n";
        
        for (int lcv = 0; lcv < stackElements.length; lcv++)
        {
        	rv += "File name: " + stackElements[lcv].getFileName();
        	rv += "Line number: " + stackElements[lcv].getLineNumber();
        	
          String className = stackElements[lcv].getClassName();
          // For "norbelio.flex.Outer$Inner" the helpers give package "norbelio.flex", simple
          // "Outer$Inner", unmunged "Outer.Inner" and direct "Inner".
          String packageName = extractPackageName(className);
          String simpleClassName = extractSimpleClassName(className);
          
          rv += "Package name: " + ("".equals(packageName) ? "[default package]" : packageName);        
          rv += "Full class name: " + className;
          rv += "Simple class name: " + simpleClassName;        
          rv += "Unmunged class name: " + unmungeSimpleClassName(simpleClassName);
          rv += "Direct class name: " + extractDirectClassName(simpleClassName);        
          rv += "Method name: " + stackElements[lcv].getMethodName();
          rv += "Native method?: " + stackElements[lcv].isNativeMethod();
          rv += "toString(): " + stackElements[lcv].toString();
          rv += "";
          
          // With displayAll false, only the first frame is described; an empty stack yields just
          // the header in either mode.
          if (!displayAll) return(rv);
        }
        
        System.out.println("");
        
        return(rv);
	}
	
	public static String extractPackageName(String fullClassName)
	{
	   if ((fullClassName == null) || ("".equals(fullClassName)))
	     return("");
	 
	   // Save and compare the position of the last '.' with 0.
	   // If > 0, return everything up to that point.
	   // Else, the name contains no '.' so return the empty string.
	   int lastDot = fullClassName.lastIndexOf('.');
	   
	   // A value of 0 covers names starting with '.', so ".Foo" also gives an empty package.
	   if (lastDot <= 0)
	     return("");
	   else
	     return(fullClassName.substring(0, lastDot));
	}

	
	public static String extractSimpleClassName(String fullClassName)
	{
	   if ((fullClassName == null) || ("".equals(fullClassName)))
	     return("");
	 
	   // Save and compare the position of the last '.' with -1.
	   // If >= 0, return everything from the position following that
	   // point.
	   int lastDot = fullClassName.lastIndexOf('.');
	   
	   // "Foo" has no '.', so it is returned whole.
	   if (lastDot < 0)
	     return(fullClassName);
	   else
	     return(fullClassName.substring(lastDot + 1));
	}
	
	public static String extractDirectClassName(String simpleClassName)
	{
	   if ((simpleClassName == null) || ("".equals(simpleClassName)))
	     return("");
	 
	   // Save and compare the position of the last '$' with -1.
	   // If >= 0, return everything from the position following that
	   // point.
	   int lastSign = simpleClassName.lastIndexOf('$');
	   
	   // "Outer$Inner$Deep" gives "Deep", and "Outer$1" gives "1".
	   if (lastSign < 0)
	     return(simpleClassName);
	   else
	     return(simpleClassName.substring(lastSign + 1));
	}
	
	public static String unmungeSimpleClassName(String simpleClassName)
	{
	   if ((simpleClassName == null) || ("".equals(simpleClassName)))
	     return("");
	 
	   // Replaces every '$', not only the last.
	   return(simpleClassName.replace('$', '.'));
	}
}
