/*
 * Stateless static helpers: lenient number parsing that turns null or malformed text into zero,
 * flag reading, null replacement, substring replacement and tokenizing, conversion between
 * spreadsheet column letters and 1-based numbers, fixed-width padding and a recursive file lister.
 * No method keeps state, so calls can come in any order. The column conversions each hand their
 * per-letter work to a private helper.
 */
package norbelio.misc;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

public class NorbelioUtils {
	
    public static String format(double value, String format) {
        String result = "";
        // A null pattern gives an empty string rather than formatted text.
        if (format != null) {
            DecimalFormat df = new DecimalFormat(format);
            result = df.format(value);
        }
        return result;
    }
    

    
    /**
     * Null or unparsable text yields 0, so callers cannot tell a bad value from a real zero.
     */
    public static double parseDouble(String value) {
        double result = 0;
        if (value == null) {
            return result;
        }
        try {
            result = Double.parseDouble(value);
        }
        catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }
    
    
    public static long parseLong(String value) {
        long result = 0;
        if (value == null) {
            return result;
        }
        try {
            result = Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }
    
    
	public static int parseInt(String value) {
		int result = 0;

		if (value == null) {
			return result;
		}
		try {
			// Everything from the first '.' is dropped before parsing, so "12.7" gives 12 and
			// "-3.9" gives -3. A string such as ".5" becomes empty and falls through to 0, as does
			// any value outside the int range.
			int hasDecimal = value.indexOf('.');
			if (hasDecimal != -1) {
				value = value.substring(0, hasDecimal);
			}
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			result = 0;
		}

		return result;
	}
	
	/******************************************************************
	 * Evaluate a boolean string. We support both "T" and "F" or "Y" and "N"
	 * values
	 * 
	 *****************************************************************
	 */
	public static boolean evaluateBooleanString(String status) {
		if (status == null)
			return false;

		// Any other value, including "true" or "yes", gives false.
		if (status.equalsIgnoreCase("T") || status.equalsIgnoreCase("Y"))
			return true;
		else
			return false;
	}
	
	
    /******************************************************************
     * Replace Null Value
     *
     * @param source
     * @return
     ******************************************************************/
    public static String nvl(String source) {
        return nvl(source,"");

        }

    /******************************************************************
     *
     * @param source
     * @param replaceStr
     * @return
     ******************************************************************/
    public static String nvl( String source, String replaceStr ) {
        if ( source == null ) {
            return replaceStr;
        }

        return source;
    }

    /******************************************************************
     * <p/>
     * Replace all occurences of s1 in src with s2.
     *
     * @param src
     * @param s1
     * @param s2
     * @return
     ******************************************************************/
    public static String replaceStr( String src, String s1, String s2 ) {
        StringBuffer buffer = new StringBuffer( );
        int start = 0;

        int end = 0;
        // Matches are found left to right and do not overlap. For example, "aaa" with s1 "aa" and
        // s2 "b" appends "b" at index 0, resumes at index 2 and then appends the tail "a", giving
        // "ba".
        for ( end = src.indexOf( s1, start ); end >= 0; end = src.indexOf( s1, start ) ) {
            buffer.append( src.substring( start, end ) );
            buffer.append( s2 );
            start = end + s1.length( );
        }
        buffer.append( src.substring( start ) );

        return buffer.toString( );
    }


    public static String[ ] split( String src, String delimitter ) {
        // Each character of delimitter counts as a separator and empty tokens are skipped, so
        // "a,,b" with "," gives two elements. Counting first lets the array be sized exactly.
        StringTokenizer st = new StringTokenizer( src, delimitter );
        int numberOfElements = st.countTokens( );
        String[ ] array = new String[ numberOfElements ];
        int index = 0;

        while ( st.hasMoreTokens( ) ) {
            String element = st.nextToken( );
            array[ index ] = element;
            index++;
        }

        return array;
    }


    public static String convertNumberToExcelName( int num ) throws IndexOutOfBoundsException {
        if ( num < 1 || num > 256 ) {
            throw new IndexOutOfBoundsException(
                    "Argument must be numbers between 1 to 256 inclusive: " + num );
        }
        // The number is shifted to zero-based before the letters are built, so 1 maps to "A".
        return convertNumberToExcelNameRecursive( num - 1 );
    }

    private static String convertNumberToExcelNameRecursive( int num ) {
        StringBuffer result = new StringBuffer( );

        // The lowest letter is taken first. Within the 1 to 256 range the recursion goes at most
        // one level deep, so the reverse yields the two letters in order. For example, 28 becomes
        // 27: 27 % 26 = 1 gives 'B', 27 / 26 = 1 recurses with 0 for 'A', and "BA" reversed gives
        // "AB".
        int first_digit = num % 26;
        result.append( ( char ) ( 'A' + first_digit ) );

        num = ( int ) Math.floor( num / 26 );

        if ( num >= 1 ) {
            result.append( convertNumberToExcelNameRecursive( num - 1 ) );
        }

        result.reverse( );
        return result.toString( );
    }


    public static int convertExcelColumnToNumber( String columnName ) throws IllegalArgumentException {
        int result = 0;

        int lastIndex = columnName.length( ) - 1;

        // Letters are weighted right to left by powers of 26. "AB" gives 2 * 1 + 1 * 26 = 28, and
        // an empty name gives 0.
        for ( int i = 0; i <= lastIndex; i++ ) {
            char c = columnName.charAt( lastIndex - i );
            int powValue = ( int ) Math.pow( 26, i );
            int product = intValueOfExcelChar( c ) * powValue;
            result += product;
        }
        return result;
    }

    private static int intValueOfExcelChar( char c ) throws IllegalArgumentException {
        if ( c >= 'a' && c <= 'z' ) {
            return ( c - 'a' ) + 1;
        }
        else if ( c >= 'A' && c <= 'Z' ) {
            return ( c - 'A' ) + 1;
        }
        else {
            throw new IllegalArgumentException( "Argument must be an alphabet character: " + c );
        }
    }
    
    
    public static boolean isNumeric( Object object ) {
	 try{
	   // A null object throws inside the try and returns false. "NaN" parses but is rejected,
	   // while "Infinity" counts as numeric.
	   double dblValue = Double.parseDouble( object.toString() );
	   if( !Double.isNaN(dblValue))
	     return true;
	  }catch(Exception ex) {
	   return false;
	  }
	  return false;
	}
    
    /**
     * Each argument that is null or not a plain integer counts as 0, so "2.5" plus "3" gives 3.
     */
    public static int getSum( Object objA, Object objB ) {
		int intA = 0;
		int intB = 0;

		try {
			 intA = Integer.parseInt(objA.toString());
		} catch( Exception e ) {	
			
		}

		try {
			 intB = Integer.parseInt(objB.toString());
		} catch( Exception e ) {	
			
		}

		return intA + intB; 
    }
    
    public static String padString( String strSource, int intLength, char chrPad, boolean bolPadLeft ) {
		StringBuffer bufResult = new StringBuffer( strSource );
		int intBufLength = bufResult.length();
		// A source already at least intLength long is returned unchanged, never truncated.
		if ( intLength > 0 && intLength > intBufLength ) {
			for ( int i = 0; i <= intLength; i++ ) {
				if ( bolPadLeft  ) {
					// Exactly intLength minus the source length pad characters are added on either
					// side. For example, "7" to length 3 on the left inserts at i = 0 and 1 for
					// "007", and on the right appends at i = 2 and 3 for "7" followed by two pads.
					if ( i < intLength - intBufLength ) {
						bufResult.insert( 0, chrPad );
					}
				} else {
					if ( i > intBufLength ) {
						bufResult.append( chrPad );
					}
				}
			}
		}
		return bufResult.toString();
    }
    
	public static Vector<String> filesInDir( String directory, boolean recurseSubDirs )
		throws IOException {

			Vector<String> files = new Vector<String>( );

			File f1 = new File( directory );
			File[ ] strFilesDirs = f1.listFiles( );

			for ( int i = 0; i < strFilesDirs.length; i++ ) {
				// When not recursing, directories are skipped entirely. Paths come from getPath,
				// so they keep the form of the directory argument, and each subdirectory's files
				// are placed where that directory appeared in the listing.
				if ( strFilesDirs[ i ].isDirectory( ) && recurseSubDirs ) {
					Vector<String> subFiles = filesInDir( strFilesDirs[ i ].getPath( ), true );
					for ( int j = 0; j < subFiles.size(); j++ ) {
						files.add( subFiles.get( j ) );
					}
				} else if ( strFilesDirs[ i ].isFile( ) ) {
					files.add( strFilesDirs[ i ].getPath( ) );
				}
			}

			return files;
	}


}
