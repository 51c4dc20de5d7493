/*
 * Builds an email from an XML template found in the email-templates configuration directory: the
 * constructors parse the template, then fill the body, subject, sender and recipient lists for the
 * given language. An html template takes its body from a UTF-8 file, named either by the
 * constructor's htmlFile argument or by the template's body text. Callers can add recipients, then
 * substitute MessageFormat placeholders into the subject and body before reading them back through
 * the getters.
 */
package norbelio.messaging;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;

public class EmailTemplate {

	static Logger logger = LoggerFactory.getLogger(EmailTemplate.class);
	
	private static final boolean USE_UNICODE = true;
	private static final String EMAIL_TEMPLATE_DIR = "email-templates";
	
	private ArrayList<Object> toAddress = new ArrayList<Object>();
	private ArrayList<Object> ccAddress = new ArrayList<Object>();
	private ArrayList<Object> bccAddress = new ArrayList<Object>();
	private String fromAddress;
	private String subject;
	private String body;
	private String htmFile;

	private XData template;

	
	/**
	 * htmFile must be set before setEmailTemplateParams runs, because that method reads it to
	 * choose the html body file.
	 */
	public EmailTemplate(String templateName, String htmlFile, AltLang lang) throws EvnoriaException, IOException {
		htmFile = htmlFile; 
		setTemplate(templateName);
		setEmailTemplateParams(lang);
	}
	
	public EmailTemplate(String templateName, AltLang lang) throws EvnoriaException, IOException {
		setTemplate(templateName);
		setEmailTemplateParams(lang);
	}
	
	
	/**
	 * Resolves the template name inside the email-templates directory and parses it with XData; a
	 * parse failure becomes an EvnoriaException naming the path, and the stream is closed in every
	 * case.
	 */
	private void setTemplate(String templateName) throws EvnoriaException, IOException {
		
		String path = TtConfig.cfgFilename(EMAIL_TEMPLATE_DIR, templateName);
        FileInputStream is = new FileInputStream(path);
        try {
			XData def = new XData(is);
	        this.template = def;
		} catch (XDataException e) {
			throw new EvnoriaException("Cannot parse email definition '" + path + "': " + e);
		} finally {
			is.close();
		}
		this.template.getDocument();
	}
	
	private void setEmailTemplateParams(AltLang lang) throws EvnoriaException, IOException {
		String contentType = template.getText(lang, "/*/contentType");
		// Only the exact value html reads the body from a separate file; any other contentType
		// uses the template's body text as the message itself.
		if (contentType.equals("html"))
		{
			String htmlName = "";
			if (htmFile != null && !htmFile.equals("")) {
				htmlName = getHtmFile();
			} else {
				htmlName = template.getText(lang, "/*/body");
			}
			
			String htmlPath = TtConfig.cfgFilename(EMAIL_TEMPLATE_DIR, htmlName);
			// If the configuration lookup yields no path, the htmFile value is tried as a direct
			// file path, used only when that file exists.
			if (htmlPath == null || htmlPath.equals("")) {
				File f = new File(htmFile);
			    if(f.exists()) {
			    	htmlPath = htmFile;
			    }
			}
			
			FileInputStream isHtml = new FileInputStream(htmlPath);
			InputStreamReader inHtml = new InputStreamReader(isHtml, "UTF-8");
			body = getContents(inHtml);
			inHtml.close();
			isHtml.close();
		} else {
			body = template.getText(lang, "/*/body");
		}
		
		subject = template.getText(lang, "/*/subject");
		// The sender is read without the language argument, so one from address serves every
		// language.
		fromAddress = template.getText("/*/from");

		// Get the recipient/s
		XNodes toAdds = template.getNodes("/*/to");
		toAdds.first();
		// Empty address elements are skipped rather than rejected; a malformed non-empty one
		// raises EvnoriaException.
		while (toAdds.next()) {
			if (!toAdds.getText().equals("")) {
				toAddress.add(toInternetAddress(toAdds.getText()));
			}
		}

		// Get the CC: addresses
		XNodes ccAdds = template.getNodes("/*/cc");
		ccAdds.first();
		while (ccAdds.next()) {
			if (!ccAdds.getText().equals("")) {
				ccAddress.add(toInternetAddress(ccAdds.getText()));
			}
		}

		// Get the BCC: addresses
		XNodes bccAdds = template.getNodes("/*/bcc");
		bccAdds.first();
		while (bccAdds.next()) {
			if (!bccAdds.getText().equals("")) {
				bccAddress.add(toInternetAddress(bccAdds.getText()));
			}
		}
	}
	
	// The address lists are returned as InternetAddress arrays, so template addresses must be stored as InternetAddress too.
	private static InternetAddress toInternetAddress(String address) throws EvnoriaException {
		try {
			return new InternetAddress(address);
		} catch (AddressException e) {
			throw new EvnoriaException("Invalid email address in template '" + address + "': " + e);
		}
	}

	/**
	 * Empty strings are ignored; a malformed address throws AddressException from InternetAddress,
	 * and repeated calls append, so the same address can be added twice.
	 */
	public void setToAddress(String toAddress) throws Exception {
		if (!toAddress.equals("")) {
			this.toAddress.add(new InternetAddress(toAddress));
		}
		
	}

	public InternetAddress[] getToAddresses() {
		int size = toAddress.size();
		InternetAddress[] address = new InternetAddress[size];
		// toArray with a zero-length InternetAddress array returns a new array sized to the list,
		// in insertion order: template addresses first, then those added by setToAddress.
		address = toAddress.toArray(new InternetAddress[0]);
		return address;
	}
	
	public void setCcAddress(String ccAddress) throws Exception {
		if (!ccAddress.equals("")) {
			this.ccAddress.add(new InternetAddress(ccAddress));
		}
	}

	public InternetAddress[] getCcAddresses() {
		int size = ccAddress.size();
		InternetAddress[] address = new InternetAddress[size];
		address = ccAddress.toArray(new InternetAddress[0]);
		return address;
	}
	
	public void setBccAddress(String bccAddress) throws Exception {
		if (!bccAddress.equals("")) {
			this.bccAddress.add(new InternetAddress(bccAddress));
		}
	}

	public InternetAddress[] getBccAddresses() {
		int size = bccAddress.size();
		InternetAddress[] address = new InternetAddress[size];
		address = bccAddress.toArray(new InternetAddress[0]);
		return address;
	}
	
	public String getFromAddress() {
		return fromAddress;
	}
	
	public void setMessageParameters(String[] params)
	{
		// MessageFormat replaces {0}, {1} and so on by position: a body of Order {0} shipped with
		// params {"42"} becomes Order 42 shipped. Single quotes in the body act as escapes, and
		// calling this twice formats the already formatted text again.
		body = MessageFormat.format(body, params);
	}
	
	public String getMessageBody() {
		return body;
	}
	
	public void setSubjectParameters(String[] params)
	{
		subject = MessageFormat.format(subject, params);
	}
	
	public String getSubject() {
		return subject;
	}

	private static String getContents(InputStreamReader inStreamReader) {
		StringBuffer contents = new StringBuffer();
		BufferedReader input = null;
		try {
			// use buffering, reading one line at a time
			input = new BufferedReader(inStreamReader);
			String line = null; // not declared within while loop
			/*
			 * readLine is a bit quirky : it returns the content of a line MINUS
			 * the newline. it returns null only for the END of the stream. it
			 * returns an empty String if two newlines appear in a row.
			 */
			while ((line = input.readLine()) != null) {
				// Each line, the last included, gets the platform line separator appended, so a
				// file holding a and b on two lines becomes a, separator, b, separator, whatever
				// the file's own line endings.
				contents.append(line);
				contents.append(System.getProperty("line.separator"));
			}
		} catch (FileNotFoundException ex) {
			// Read errors are only printed; the text read so far is still returned as the body.
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null) {
					// close both "input" and its underlying reader
					input.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return contents.toString();
	}

	public String getHtmFile() {
		return htmFile;
	}
	
}
