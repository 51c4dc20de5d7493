/*
 * Static helpers for small conversions and utilities: formatting and parsing dates, reading text
 * from XData by XPath, parsing ints, reflective method calls, writing strings to files, resizing
 * arrays, splitting strings, copying vectors and rendering a JDBC result set as an HTML table.
 * Most helpers catch their own exceptions and return a default, an empty string, false or null
 * instead of throwing, so callers must check results. The only shared state is the cached dump
 * folder, filled on the first successful read of the config file and reused afterward.
 */
package norbelio.attributes;

import com.evnoria.data.XData;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

import norbelio.misc.TtConfig;

public class MiscFunctions
{
	static Logger logger = LoggerFactory.getLogger(MiscFunctions.class);

	////
	// Define variables
	////
	private static final String CONFIG_DIRECTORY_NAME = "conf-ds"; // NOI18N
	protected static final String PROPERTIES_FILENAME = "ds.conf"; // NOI18N

	////
	// Class variables
	////
	private static String strDumpFolder = null;

	////
	// Get current date and time
	////
	public static String GetNow()
	{
		Date dteNow		=	new Date();
		// A new SimpleDateFormat is built on each call, since that class is not thread-safe; the
		// month abbreviation follows the default locale.
		SimpleDateFormat objDateFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");	
		String strNow	=	objDateFormat.format(dteNow);		
		return strNow;
	}

	////
	// Xml Functions
	////
	public static String GetSingleValue(String strXPath, XData objXData)
	{
		try
		{
			// Get node list
			NodeList objNodes = objXData.getNodeList(strXPath);			
			// Only the first matching node's first child value is returned; any exception,
			// including a matched node with no child, also yields "", so an empty result does not
			// distinguish missing from empty.
			if (objNodes.getLength() <= 0)
				return "";
			else
				return objNodes.item(0).getFirstChild().getNodeValue();
		}
		catch( Exception ex )
		{
			return "";
		}		
	}

	////
	// String to Int Conversion
	////
	public static int GetInt(String Value, int Default)
	{
		try
		{
			// Null, empty or non-numeric text such as "12a", or values outside int range, fall
			// through to Default.
			int intResult = Integer.parseInt(Value);
			return intResult;
		}
		catch( Exception ex )
		{
			return Default;
		}
	}

	public static Date GetDate(String strValue, String strDateFormat, Date dteDefault)
	{
		try
		{
			// An invalid pattern or unparsable text both return dteDefault.
			Date dteResult = new SimpleDateFormat(strDateFormat).parse(strValue);
			return dteResult;
		}
		catch (Exception ex)
		{
			return dteDefault;
		}
	}

	public static Object MethodInvoker(String strClassName, String strMethodName, Class<?>[] objParams, Object[] objArgs)
	{
		try
		{
			Class<?> objClass = Class.forName(strClassName);
			// A fresh instance is created per call, so the class needs an accessible no-arg
			// constructor; the method is then looked up by its exact parameter types.
			Object objObject = objClass.newInstance();
			Method objMethod = objClass.getMethod(strMethodName, objParams);
			Object objResult = objMethod.invoke(objObject, objArgs);
			return objResult;
		}
		catch (Exception ex)
		{
			// Any failure is logged and yields null, the same result as a method that returns null
			// or is void.
			logger.error("ERROR:MiscFunctions:MethodInvoker: " + ex);
			return null;
		}
	}

	public static boolean SaveXmlToFile(String strData, String strFullFilePath)
	{
		Writer out = null;
		try
		{
			// FileWriter overwrites any existing file and uses the platform default charset.
			out = new BufferedWriter(new FileWriter(strFullFilePath));
			out.write(strData);
			out.close();
			return true;
		}
		catch (Exception ex)
		{
			logger.error("Exception",ex);
			return false;
		}
	}

	public static String GenerateRandomFileName(String strExt)
	{
		return GUIDGenerator.randomGUID().toString() + "." + strExt;
	}

	public static String GetDSDumpFolder()
	{
		// Once set, the value is cached; if loading failed, the field stays null and the next call
		// tries again.
		if (strDumpFolder != null)
			return strDumpFolder;
		// Get the Data Adaptor config file
		String strConfigFile;

		try {
			strConfigFile = TtConfig.cfgFilename(CONFIG_DIRECTORY_NAME, PROPERTIES_FILENAME);
			FileInputStream objStream = new FileInputStream(strConfigFile);
			if (objStream == null)
				throw new Exception("Could not load '" + strConfigFile + "'"); // NOI18N
			java.util.Properties objProps = new java.util.Properties();
			objProps.load(objStream);
			objStream.close();
			// Get the value for the Dump Folder
			strDumpFolder = objProps.getProperty("dsdumpfolder").trim(); // NOI18N
		} catch (Exception ex) {
			logger.error("Exception", ex);
		}
		return strDumpFolder;
	}

	////
	// Array Resize
	////
	public static Object ResizeArray(Object objOldArray, int intNewSize)
	{
		int intOldSize = 0;
		if (objOldArray != null) {
			intOldSize = Array.getLength(objOldArray);
		}
		// A null old array gives an Object[]; otherwise the component type is kept, so an int[]
		// stays an int[].
		Class<?> objElementType = (objOldArray != null) ? objOldArray.getClass().getComponentType() : Object.class;
		Object objNewArray = Array.newInstance(objElementType, intNewSize);
		// Example: old length 5 and new size 3 copy 3 elements; new size 8 copies 5 and leaves the
		// rest at default values.
		int intPreserveLength = Math.min(intOldSize, intNewSize);
		if (intPreserveLength > 0) {
			System.arraycopy(objOldArray, 0, objNewArray, 0, intPreserveLength);
		}
		return objNewArray;
	}

	public static Object GetNextVersion(Object strHostName)
	{
		return "1";
	}

	public static String GetUTFString(String strText)
	{
		if (strText == null)
			return "";
		String strResult	=		strText;
		String strCharSet	=		"UTF-8";
		try
		{
			// Takes the string's ISO-8859-1 bytes and decodes them as UTF-8; on failure the input
			// is returned unchanged.
			strResult = new String(strText.getBytes("iso-8859-1"), strCharSet);
		}
		catch (Exception ex)
		{
			// Do Nothing
		}
		return strResult;
	}

	public static String GetDateString(Date dteDate)
	{
		SimpleDateFormat objDateFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");	
		String strNow	=	objDateFormat.format(dteDate);		
		return strNow;
	}

	/////
	//String Split
	/////
	public static String[] Split(String DelimitedString, char Separator)
	{
		Vector<String> v = new Vector<String>();		
		String token = new String();

		// Example: "a,,b" with ',' gives ["a","","b"]; empty tokens are kept, and "" gives a
		// single empty string.
		for (int i=0;i<DelimitedString.length();i++)	{
			if (DelimitedString.charAt(i)==Separator)	{
				v.add(token);
				token = new String();
			}
			else{
				token+=DelimitedString.charAt(i);
			}
		}
		// The last token is added after the loop, so a trailing separator yields a trailing "".
		v.add(token);
		String[] array= VectorToStringArray(v);
		return array;
	}
	public static String[] VectorToStringArray(Vector<?> v)	{
		String[] array = new String[v.size()];
		// Each element must be a String, or the cast throws ClassCastException.
		for (int i=0;i<array.length;i++)
			array[i] = new String((String)v.elementAt(i));

		return array;
	}
	////
	// Add two Vector set
	////
	public static Vector<?> VectorAdd(Vector<?> srcVector, Vector<Object> destVector)
	{
		// Appends in order and keeps duplicates; destVector itself is modified and returned.
		for( int i=0; i<srcVector.size(); i++ )
		{
				destVector.add(srcVector.get(i));
			}
		return (Vector<?>)destVector;
	}
	public static String ResultSetToHTMLTable(ResultSet rs) throws SQLException
	{
		if (rs==null)
			return "";
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		String strHTML="<table border=1 cellspacing=0 cellpadding=0 borderColor='#cccccc' class=content>";
		strHTML+="<tr>";
		// JDBC column indexes start at 1, hence i + 1.
		for (int i=0; i<numberOfColumns; i++)
		{	
			strHTML+="<td><b>" + rsmd.getColumnName(i + 1) + "</b></td>";  
		}
		strHTML+="</tr>";
		
		int intRowCtr=0;
		// Advances the result set's cursor to the end, so it cannot be read again afterward.
		while(rs.next())
		{	
			// Rows 0, 2, 4 and so on get the shaded background, alternating with plain rows.
			if(intRowCtr%2==0){
				strHTML+="<tr bgColor='#eeeeee'>";
			}else{
				strHTML+="<tr>";
		}
			for(int i=0; i<numberOfColumns; i++ )
			{
				// An SQL NULL renders as a non-breaking space so the cell keeps its borders.
				if(rs.getObject(i + 1)==null)
				{	
					strHTML+="<td>&nbsp;</td>";  
				}
				else
				{
					strHTML+="<td>" + XData.htmlString(rs.getString(i + 1)) + "</td>";  
				}
			}	
			strHTML+="</tr>";
			intRowCtr++;
		}
		strHTML+="</table>";
		return strHTML;
	}

	/////
	// Garbage Collection
	/////
	public static void GarbageCollect()
	{
	    Runtime runTime = Runtime.getRuntime();
		// This is only a request; the JVM may ignore it.
		runTime.gc(); 	
	}
}
