/*
 * A command-line tool that machine-translates a strings file. It reads lines of the form
 * original:alternate:source, where a backslash escapes the next character. Each original text is
 * sent to a Systran web service, and the same three-field line is written with the translation as
 * the new alternate. main drives the loop and the pacing. processLine unescapes and splits the
 * line. doMTUsingSysTran fetches the translation, parseSysTranResponse pulls it out of the
 * returned page, and writeStringToFile escapes and writes the result.
 */
package norbelio.repository;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class MTUtility {

    public static void main(String[] args) {
        
        FileInputStream is = null;
        InputStreamReader in = null;
        BufferedReader reader = null;
        FileOutputStream os = null;
        OutputStreamWriter out = null;
        
        // The directory is the setting mt.dir (ending in a separator; the default is the fixed path
        // the tool had); the file names are fixed, and the output is overwritten on every run.
        String dirPath = System.getProperty("mt.dir", "c:\\itasm\\itasmCore_win_b7\\devel\\config_core\\strings\\");
        String sourceFile = "strings.core.ja_JP.xml";
        String outputFile = "strings.core.MTOUT.xml";
        
        String sourceFilePath = dirPath + sourceFile;
        String outFilePath = dirPath + outputFile;
        
        try {
            is = new FileInputStream(sourceFilePath);
            if(is == null) {
                System.err.println("Could not load '"+sourceFilePath+"'");
                return;
            }
            in = new InputStreamReader(is, "UTF-8");
            reader = new BufferedReader(in);
            // false means truncate, so each run replaces the previous output file.
            os = new FileOutputStream(outFilePath, false);
            if(os == null) {
                System.err.println("Could not open/create '"+outFilePath+"'");
                return;
            }
            out = new OutputStreamWriter(os, "UTF-8");
            String line;
            // The count i is used only for the progress line printed for each input line.
            int i = 0;
            while((line = reader.readLine()) != null) {
                System.out.println("Count is [" + i + "]");
                
                // processLine writes nothing for a line without two separators, so the output can
                // have fewer lines than the input.
                processLine(line,out);
                
                // Busy-wait delay between translation requests.
                for(long j=10000L; j!=0; j--) {
            
                    // The three nested loops run 10000 × 1000 × 1000 = 10^10 iterations per line,
                    // so the delay depends on CPU speed.
                    for(long k=1000L; k!=0; k--) {
                        for(long l=1000L; l!=0; l--) {
                            int abc = 1;
                            abc++;
                        }
                    }
            
                }

                i++;
            }
            // The readers and writers are closed before their underlying streams.
            in.close();
            is.close();
            out.close();
            os.close();        
            
        } catch (IOException e) {            
            System.err.println("Error: Cannot read strings file '"+sourceFilePath+"': "+e);
            try {
            	in.close();
            	is.close();
            	out.close();
            	os.close(); 
            } catch(IOException e1) {
            	// don't worry
            }
        }
    
    }


    private static void processLine(String line, OutputStreamWriter pw) throws IOException {

        // Get the original string (without escape characters)
        char[] arr = line.toCharArray();
        // i walks the line. A backslash makes the next character literal, except that backslash-n
        // becomes a newline, and the first unescaped ':' ends the field.
        int i = 0;
        // The buffers are sized to the line because unescaping never makes text longer.
        char[] origArr = new char[arr.length];
        int origLen = 0;
        // For example, the line a\:b:x:src.java gives original "a:b", alternate "x" and source
        // "src.java".
        while(i < arr.length) {
            if(arr[i]==':') {
                break;
            }
            if(arr[i]=='\\') {
                switch(arr[i+1]) {
                case 'n':
                    origArr[origLen++] = '\n';
                    break;
                default:
                    origArr[origLen++] = arr[i+1];
                    break;
                }
                i++;
            } else {
                origArr[origLen++] = arr[i];
            }
            i++;
        }
        String original = new String(origArr, 0, origLen);
        // i reaches the end only when no unescaped colon was found. The line is then reported and
        // skipped.
        if(i >= arr.length) {
            // End of line, but no colon seperator
            System.out.println("Error in strings file for . for '"+original+"'");
            return;
        }
        
        // Get the alternate string (without escape characters)
        char[] altArr = new char[arr.length];
        int altLen = 0;
        i++; // move past colon;
        while(i < arr.length) {
            if(arr[i]==':') {
                break;
            }
            if(arr[i]=='\\') {
                switch(arr[i+1]) {
                case 'n':
                    altArr[altLen++] = '\n';
                    break;
                default:
                    altArr[altLen++] = arr[i+1];
                    break;
                }
                i++;
            } else {
                altArr[altLen++] = arr[i];
            }
            i++;
        }
        String alternate = new String(altArr, 0, altLen);
        // The second separator is missing, so the line is skipped as above.
        if(i >= arr.length) {
            // End of line, but no colon seperator
            System.out.println("Error in strings file for . for '"+original+"'");
            return;
        }
        
        // get the rest of the line
        i++; // move past colon;
        // The source field is the rest of the line, taken verbatim with escapes and any further
        // colons kept.
        String sourceFile = new String(arr, i, arr.length - i);
        
        // The alternate parsed above serves only to find where the source field starts. The value
        // written out is the machine translation.
        alternate = doMTUsingSysTran(original);
        
        writeStringToFile(pw, original, alternate, sourceFile);
    }


    private static void writeStringToFile(OutputStreamWriter pw, String original, String alternate,
            String sourceFile) throws IOException {
        // Write the original string, escaping any newline, ':' or '\'.
        char[] arr = original.toCharArray();
        // Escaping reverses processLine's unescaping, so a newline becomes backslash-n. For
        // example, original "a:b" is written as a\:b.
        for(int i = 0; i < arr.length; i++) {
            switch(arr[i]) {
            case '\n':
                pw.write("\\n");
                break;
            case ':':
                pw.write("\\:");
                break;
            case '\\':
                pw.write("\\\\");
                break;
            default:
                pw.write(arr[i]);
            }
        }

        // Write the alternate string, escaping any newline, ':' or '\'.
        pw.write(":");
        // A null translation becomes an empty field, so the line still has three fields.
        if(alternate == null)
            alternate = "";
        arr = alternate.toCharArray();
        for(int i = 0; i < arr.length; i++) {
            switch(arr[i]) {
            case '\n':
                pw.write("\\n");
                break;
            case ':':
                pw.write("\\:");
                break;
            case '\\':
                pw.write("\\\\");
                break;
            default:
                pw.write(arr[i]);
            }
        }
        
        // Write the source file
        pw.write(':');
        pw.write(sourceFile);			// Don't need to escape this, as it was unescaped when created, and it will still be the last item on the line.
        // Each record ends with a single "\n", which is what readLine splits on when the file is
        // read back.
        pw.write("\n");
    }


    // --------------------------------------------------------------------
    // Systran translation
    // --------------------------------------------------------------------
    private static String doMTUsingSysTran(String originalString) {
        HttpClient client = new HttpClient(); // Create an instance of HttpClient.      
        String encodedStr = null;
        try {
            // URLEncoder turns spaces into '+' and escapes non-ASCII characters as UTF-8 percent
            // sequences.
            encodedStr = URLEncoder.encode(originalString, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("UTF-8 not supported", ex);
        }
        // The service's address is the setting mt.url (default: the Systran address the tool had).
        String url = System.getProperty("mt.url", "http://www.systranbox.com/systran/box") + "?systran_id=SystranSoft-en&systran_charset=UTF-8&ttype=text&systran_lp=en_zt&systran_text="
            + encodedStr;
        GetMethod method = new GetMethod(url);
        try {
            // Execute the method.
            int statusCode = client.executeMethod(method);
            // A status other than 200 is only logged. The body is still parsed and its result
            // returned.
            if (statusCode != HttpStatus.SC_OK) {
                System.err.println("Method failed: " + method.getStatusLine());
            }
            // Read in the response body
            byte[] responseBody = method.getResponseBody();
            
            // Extract the translation from the returned HTML page.
            String translatedStr = parseSysTranResponse(new String(responseBody, "UTF-8"));
            System.out.println("SysTran T["+translatedStr+"]"+"    O["+originalString+"]");
            return translatedStr;
        } catch (HttpException e) {
            System.err.println("Fatal protocol violation: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Fatal transport error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Release the connection.
            method.releaseConnection();
        }
        // On a protocol or transport error the translation is empty, and the output line keeps an
        // empty alternate.
        return "";
    }


    private static String parseSysTranResponse(String response) {
        StringBuffer translatedStr = new StringBuffer("");       
        // The scan starts just after the textarea tag. Characters are collected from after its
        // first '>' up to the next '<'.
        int index = response.indexOf("<textarea name=\"translation\"");
        boolean startOfTranslation = false;
       
        // For example, the page text <textarea name="translation" rows="3"> hola </textarea> gives
        // " hola ", which is trimmed to "hola".
        for (int i = index + 1; i < response.length(); i++) {
            if (response.charAt(i) == '>') {
                startOfTranslation = true;
                // Incrementing here skips the '>' itself. If the next character is '<', the loop
                // stops at once and the result is empty.
                i++;
            }
            if (response.charAt(i) == '<') {
                startOfTranslation = false;
                break;
            }
            if (startOfTranslation) {
                translatedStr.append(response.charAt(i));
            }
        }
        return translatedStr.toString().trim();
    }
}
