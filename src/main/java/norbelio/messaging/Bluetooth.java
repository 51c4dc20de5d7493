package norbelio.messaging;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;

/**
 * Connect to an bluetooth server using an external program. Of course, the machine needs to have the 
 * external process installed.
 */
public class Bluetooth implements Runnable
{
	static Logger logger = LoggerFactory.getLogger(Bluetooth.class);
	
	private final static String CONFIG_DIRECTORY = "conf";
	private final static String CONFIG_FILENAME = "bluetooth.conf";
	private final static String MESSAGE_DIRECTORY = "bluetooth";
	
	private String command = null;
	private String[] commandArgs = null;
	
	/**
	 * Send a bluetooth message to the specified recipient. The recipient name must
	 * be defined in the bluetooth.conf file.
	 * The message is sent in a separate thread.
	 * Throws exceptions if there's an error.
	 * @param recipient
	 * @param message
	 * @param fileSuffix
	 * @throws EvnoriaException
	 */
	public void sendMessage(String recipient, String message, String fileSuffix) throws EvnoriaException
	{
		// Place the parameters in a file
		String configFile = TtConfig.cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME);
		String tmpDir = TtConfig.cfgLocalDirectory(MESSAGE_DIRECTORY);
		String sep = System.getProperty("file.separator");
		String msgFile = tmpDir + sep + System.currentTimeMillis() + "_" + recipient + fileSuffix;
		try {
			// The message file must sit directly in the message directory; a recipient or suffix
			// containing path separators or ".." would resolve elsewhere and is rejected here.
			File baseDir = new File(tmpDir + sep).getCanonicalFile();
			File parent = new File(msgFile).getCanonicalFile().getParentFile();
			if (parent == null || !parent.equals(baseDir)) {
				throw new EvnoriaException("Invalid bluetooth message file name: " + msgFile);
			}
		} catch (IOException e) {
			throw new EvnoriaException("Error checking message file name: " + e);
		}

		// Get the command to send the message
		try {
			FileInputStream is = new FileInputStream(configFile);
			XData config = new XData(is);
			is.close();
			config.getDocument();
			XNodes nodes = config.getNodes("/*/recipient");
			// Reset because the instance keeps state between calls; a stale command from an
			// earlier recipient must not be reused.
			command = null;
			while (nodes.next()) {
				String name = nodes.getText("name");
				if (name.equals(recipient)) {
					command = nodes.getText("command");
					break;
				}
			}
			if (command == null) {
				throw new EvnoriaException("Bluetooth message cannot be sent to unknown recipient '" + recipient + "'");
			}
			// The command is split on whitespace only, so quoted arguments containing spaces are
			// not kept together.
			StringTokenizer st = new StringTokenizer(command);
			// One extra slot is reserved so the message file path becomes the last argument. For
			// "sendbt -d 3" the array is ["sendbt", "-d", "3", msgFile].
			String[] args = new String[st.countTokens() + 1];
			for (int i = 0; st.hasMoreTokens(); i++) {
				args[i] = st.nextToken();
			}
			args[args.length - 1] = msgFile;
			// run() executes commandArgs from a new thread, so these fields must be set before the
			// thread starts; each thread is given its own copy so a later sendMessage cannot change
			// the arguments an earlier thread executes.
			commandArgs = args;
			// Used only for the debug log; execution uses commandArgs.
			command = command + " " + msgFile;
		} catch (IOException e) {
			throw new EvnoriaException("Error loading bluetooth configuration (" + configFile + "):" + e);
		}
		
		// Write the message to a file
		try {
			 // The file is written before the thread starts so the external program finds the
			 // complete message when it opens it.
			 FileOutputStream os = new FileOutputStream(msgFile); 
			
			PrintWriter out = new PrintWriter(os);
			out.print(message);
			out.close();
		} catch (FileNotFoundException e) {
			throw new EvnoriaException("Error creating message file: " + e);
		}
		
		logger.debug("command=" + command);
		// Use a thread to run the command, because it may take a while.
		Bluetooth task = new Bluetooth();
		task.commandArgs = commandArgs;
		new Thread(task).start();
	}
	
	
	/**
	 * Send a bluetooth message in a separate thread, because it may take a while.
	 */
	@Override
	public void run()
	{
		try {
	    	Runtime rt = Runtime.getRuntime();
	    	Process process = rt.exec(commandArgs);
			InputStream stream = process.getInputStream();
			byte[] arr = new byte[1024];
			while (true) {
				int len = stream.read(arr);
				// A return of -1 marks end of the process output, which normally comes once the
				// process closes stdout.
				if (len <= 0) {
					break;
				}
				System.out.write(arr, 0, len);
			}
			// The output can end before the process has exited: wait for its status.
			int exitStatus = process.waitFor();
			logger.debug("Exited with status " + exitStatus);
			if (exitStatus != 0) {
				logger.error("Could not send bluetooth message (error status " + exitStatus + ")");
			}
			return;
		} catch (IOException | InterruptedException e) {
			logger.error("Could not send bluetooth message: " + e, e);
			return;
		}
	}   	
	
}
