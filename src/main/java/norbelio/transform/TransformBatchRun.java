package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import norbelio.repository.RepositoryException;

/**
 * Ordering is by batch name first, then newest version first; a retry version is the parent
 * version with ".n" appended.
 */
public class TransformBatchRun implements Comparable<TransformBatchRun> {

	public static final String DESCRIPTION_READY_TO_RUN = "Ready to Run";
	public static final String DESCRIPTION_WAITING_FOR_FILES = "Waiting for Files";
	public static final String DESCRIPTION_COMPLETE = "Complete";
	public static final String DESCRIPTION_PARTIAL = "Partially completed";
	public static final String DESCRIPTION_FAILED = "Failed";
	public static final String DESCRIPTION_RETRY = "Retry";
	
	private String batchName;
	private String version;
	private String startStep = "";
	private String endStep = "";                // Just find the highest value
	
	public TransformBatchRun(String batchName, String version) {
		this.batchName = batchName;
		this.version = version;
	}
	
	/**
	 * Keeps the lowest and highest step names seen, comparing them as strings, so "step10" sorts
	 * before "step9".
	 */
	public void foundStep(String step) {
		if(startStep.equals("") || startStep.compareTo(step) > 0) {
			startStep = step;
		}
		if(endStep.equals("") || endStep.compareTo(step) < 0) {
			endStep = step;
		}
	}
	
	public String getBatchName() {
		return batchName;
	}

	public String getVersion() {
		return version;
	}

	public String getStartStep() {
		return startStep;
	}

	public String getEndStep() {
		return endStep;
	}

	
	private String statusFilename(String status) throws RepositoryException {
		String filename = TransformBatch.batchDir(batchName) + "/" + version + "-status-" + status;
		return filename;
	}
	
	/**
	 * Status is held as an empty marker file named "<version>-status-<status>"; the first match in
	 * the directory listing wins, so at most one marker per version should exist.
	 */
	public String findStatus() throws RepositoryException {
		String prefix = version + "-status-";
		
		// Loop through the files until we find one beginning with the prefix
		File dir = new File(TransformBatch.batchDir(batchName));
		// dir.list() returns null when the batch directory does not exist, so no status is set yet.
		String[] files = dir.list();
		if(files == null)
			return null;
		for (int i = 0; i < files.length; i++) {
			if(files[i].startsWith(prefix)) {
				return files[i].substring(prefix.length()); 
			}
		}
		return null;
	}
	
	/**
	 * The old marker is deleted before the new one is created, so status is briefly absent in
	 * between. A status that is already set creates no file.
	 */
	public void setStatus(String status) throws RepositoryException, IOException {
		String currentStatus = findStatus();
		if(currentStatus != null && currentStatus.equals(status)) {
			// This status is already set
			return;
		}
		
		// Delete any current status
		if(currentStatus != null) {
			File oldFile = new File(statusFilename(currentStatus));
			oldFile.delete();
		}
		
		// Create the new status
		File newFile = new File(statusFilename(status));
		newFile.createNewFile();
	}
	
	/**
	 * A missing status, "new" or "retry" all mean the batch still has work to do.
	 */
	public boolean hasRun() throws RepositoryException {
		String batchStatus = findStatus();
		if(batchStatus == null || batchStatus.equals("new") || batchStatus.equals("retry")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Unknown status values are shown exactly as they are stored.
	 */
	public String statusDescription() throws EvnoriaException {
		String batchStatus = findStatus();
		String desc = "";
		if(batchStatus == null || batchStatus.equals("new")) {
			if(readyToRun()) {
				desc = DESCRIPTION_READY_TO_RUN;
			} else {
				desc = DESCRIPTION_WAITING_FOR_FILES;
			}
		} else {
			if(batchStatus.equals("done")) {
				desc = DESCRIPTION_COMPLETE;
			} else if(batchStatus.equals("partial")) {
				desc = DESCRIPTION_PARTIAL;
			} else if(batchStatus.equals("retry")) {
				desc = DESCRIPTION_RETRY;
			} else if(batchStatus.equals("failed")) {
				desc = DESCRIPTION_FAILED;
			} else {
				desc = batchStatus;
			}
		}
		return desc;
	}
	
	/**
	 * Returns false when there is no definition file. A normal run needs every top-level input
	 * file. A retry run needs only the "restart" data files for the step it resumes at.
	 */
	public boolean readyToRun() throws RepositoryException, XDataNotFoundException, XDataException {
		// Load the definition
		String path = TransformBatch.definitionFile(batchName);
		File defFile = new File(path);
		if(!defFile.exists())
			return false;
		XData def = XData.loadXDataFromFile(path, false, true);
		
		// If this is a retry run, check if all the required files are present
		int restartStep = findRestartStep();
		if(restartStep < 0) {
			XNodes list = def.getNodes("/*/input");
			int numInputs = list.getNumNodes();
			
			// If any of the input files are missing, it's not ready to run.
			for(int fileNo = 1; fileNo <= numInputs; fileNo++) {
				String filename = inputFilename(fileNo);
				File file = new File(filename);
				if(!file.exists()) {
					return false;
				}
			}
			
		} else {
			// Check all the inputs to the restart step are present
			XNodes steps = def.getNodes("/*/step");
			// Calling next() restartStep times leaves the cursor on that step, counting from 1.
			for(int i = 1; i <= restartStep; i++)
				steps.next();
			XNodes list = steps.getNodes("./input");
			int numInputs = list.getNumNodes();
			
			// If any of the input files are missing, it's not ready to run.
			for(int fileNo = 1; fileNo <= numInputs; fileNo++) {
				if(findStepDataFile(restartStep, "restart", fileNo) == null)
					return false;
			}
			
		}
		
		// Looks good
		return true;
	}
	
	/*
	 * Figure out which step a retry run restarts from, by looking
	 * for a "-restart" .xls file belonging to a step of this version.
	 * Returns -1 if this is not a retry version or no such file exists.
	 */
	public int findRestartStep() throws RepositoryException {
		
		// Find the restart point
		if(version.indexOf(".") < 0)
			return -1;
		String prefix = version + "-step";
		String restartPattern = "-restart";
		
		// Loop through the files until we can't find any more
		File dir = new File(TransformBatch.batchDir(batchName));
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			if(filename.startsWith(prefix)) {
				// For a name like "3.1-step4-restart1.xls" the rest after "3.1-step" is
				// "4-restart1.xls", and this gives step 4.
				String str = filename.substring(prefix.length());
				int pos = str.indexOf(restartPattern);
				if(pos >= 0) {
					String stepNoStr = str.substring(0, pos);
					// If it ends in ".xls", it is the step number. 
					if(str.endsWith(".xls")) {
						try {
							int stepNo = Integer.parseInt(stepNoStr);
							return stepNo;
						} catch (NumberFormatException e) {
							// Ignore this file
							continue;
						}
				}
			}
			}
		}
		return -1;
	}

	
	public String inputFilename(int fileNo) throws RepositoryException {
		String filename = TransformBatch.batchDir(batchName) + "/" + version + "-input" + fileNo + ".xls";
		return filename;
	}
	
	public String outputFilename(int fileNo) throws RepositoryException {
		String filename = TransformBatch.batchDir(batchName) + "/" + version + "-output" + fileNo + ".xls";
		return filename;
	}
	
	public String stepDataFile(int stepNo, String fileType, int fileNo) throws RepositoryException {
		String filename = TransformBatch.batchDir(batchName) + "/" + version + "-step" + stepNo + "-" + fileType + fileNo + ".xls";
		return filename;
	}
	
	public String findStepDataFile(int stepNo, String fileType, int fileNo) throws RepositoryException {
		// The trailing "." stops file 1 from also matching file 10, 11 and so on.
		String prefix = version + "-step" + stepNo + "-" + fileType + fileNo + ".";

		// Look for a file with this prefix and an ".xls" extension.
		File dir = new File(TransformBatch.batchDir(batchName));
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			if(files[i].startsWith(prefix)) {
				if(filename.endsWith(".xls"))
					return TransformBatch.batchDir(batchName) + File.separator + filename;
			}
		}
		return null;
		
	}
	
	private String stepStatusFilename(int stepNo, String status) throws RepositoryException {
		String filename = TransformBatch.batchDir(batchName) + "/" + version + "-step" + stepNo + "-status-" + status;
		return filename;
	}
	
	public String findStepStatus(int stepNo) throws RepositoryException {
		String prefix = version + "-step" + stepNo + "-status-";
		
		// Loop through the files until we find one beginning with the prefix
		File dir = new File(TransformBatch.batchDir(batchName));
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			if(files[i].startsWith(prefix))
				return files[i].substring(prefix.length()); 
		}
		return null;
	}
	
	public void setStepStatus(int stepNo, String status) throws RepositoryException, IOException {
		String currentStatus = findStepStatus(stepNo);
		if(currentStatus != null && currentStatus.equals(status)) {
			// This status is already set
			return;
		}
		
		// Delete any current status
		if(currentStatus != null) {
			File oldFile = new File(stepStatusFilename(stepNo, currentStatus));
			oldFile.delete();
		}
		
		// Create the new status
		File newFile = new File(stepStatusFilename(stepNo, status));
		newFile.createNewFile();
	}

	/**
	 * inputStr forms: "name" or "n" means an output of the previous step; "input.name" or
	 * "input.n" means a top-level batch input; "step.name" or "step.n" means an output of a step
	 * given by number or name. Returns null when nothing matches.
	 */
	private String findFileToUseForInput(XData def, int currentStep, String inputStr) throws EvnoriaException {
		String stepName = null;
		String fileName = null;
		
		// If the input is not fully qualified, figure out
		// what the fully qualified name and step would be.
		int pos = inputStr.indexOf(".");
		if(pos < 0) {
			fileName = inputStr;
		} else {
			stepName = inputStr.substring(0, pos);
			fileName = inputStr.substring(pos + 1);
		}
		// With currentStep -1, as used for the final outputs, an unqualified name gives stepNo -2,
		// so it only resolves when stepName is set.
		int stepNo = currentStep - 1;
		
		if(stepName == null) {
			// The previous step is used.
			stepNo = currentStep - 1;
		} else {
			if(stepName.equals("input")) {
				// We want one of the inputs
				XNodes inputs = def.getNodes("/*/input");
				int numInputs = inputs.getNumNodes();
				int inputNo = -1;
				try {
					inputNo = Integer.parseInt(fileName);
				} catch (NumberFormatException e) {
					// Ignore this exception.
				}
				
				// A negative number parses successfully but is still handled here as a name. An
				// input of 0 or a number past the count falls through to return null.
				if(inputNo < 0) {
					// The name given is not an integer file number.
					inputNo = 1;
					while(inputs.next()) {
						// This is an input
						String name = inputs.getText("name");
						// An input with no "name" element is matched on its text content.
						if(name.equals("")) {
							name = inputs.getText(".");
						}
						if(name.equals(fileName)) {
							return inputFilename(inputNo);
						}
						inputNo++;
					}
					return null;
				}
				
				if(inputNo > 0 && inputNo <= numInputs) {
					return inputFilename(inputNo);
				}
				return null;
			}
			
			// Get the step number
			try {
				stepNo = Integer.parseInt(stepName);
			} catch (NumberFormatException e) {
				// Not a number, so look the step up by its name below.
				stepNo = 0;
			}
		}
		
		
		XNodes steps = def.getNodes("/*/step");
		int numSteps = steps.getNumNodes();
		// Only positive numbers select a step directly; 0, or a name that does not parse, leads to
		// lookup by name.
		if(stepNo > 0) {
			if(stepNo < 0 || stepNo > numSteps) {
				return null;
			}
			
			// Move to the specified step node.
			for(int i = 1; i <= stepNo; i++)
				steps.next();
		} else {
			// The step is given by name.
			if(stepName == null) {
				return null;
			}
			
			stepNo = 1;
			while(true) {
				if(!steps.next()) {
					// No step with this name
					return null;
				}
				// This is a step
				String name = steps.getText("name");
				if(name.equals(stepName)) {
					break;
				}
				stepNo++;
			}
		}
		
		// We now have stepNo, which is a valid step number.
		XNodes outputs = steps.getNodes("./output");
		int numOutputs = outputs.getNumNodes();
		
		int outputNo = -1;
		try {
			outputNo = Integer.parseInt(fileName);
		} catch (NumberFormatException e) {
			// Ignore this exception.
		}
		
		if(outputNo < 0) {
			// The name given is not an integer file number.
			outputNo = 1;
			while(outputs.next()) {
				// This is an output
				String name = outputs.getText("name");
				if(name.equals("")) {
					name = outputs.getText(".");
				}
				if(name.equals(fileName)) {
					return findStepDataFile(stepNo, "output", outputNo);
				}
				outputNo++;
			}
			return null;
		}
		
		if(outputNo > 0 && outputNo <= numOutputs) {
			return findStepDataFile(stepNo, "output", outputNo);
		}
		return null;
	}

	
	/**
	 * Run this batch.
	 *   
	 * @throws IOException
	 * @throws TransformException
	 * @throws EvnoriaException
	 */
	public void run() throws IOException, TransformException, EvnoriaException {
		
		String status = null;
		int retryNo = 1;						// Current sequence of retries
		
		// Load the definition
		String definitionFilename = TransformBatch.definitionFile(batchName);
		File file = new File(definitionFilename);
		if(!file.exists()) {
			System.err.println("Unknown file: " + definitionFilename);
			// A missing definition ends the whole JVM, not only this run.
			System.exit(1);
		}
		XData def = XData.loadXDataFromFile(definitionFilename, false, true);
		
		File dir = new File(TransformBatch.batchDir(batchName));
		if(!dir.exists()) {
			dir.mkdir();
		}

		// Run each step of the process
		boolean wasPartial = false;
		String finalStatus = "done";
		XNodes stepList = def.getNodes("/*/step");
		// A retry version runs on from its restart step (-1 for any other version).
		int restartStep = findRestartStep();
		// Step numbers count from 1 in definition order, which matches the file names and
		// findFileToUseForInput.
		int stepNo = 1;
		while(stepList.next()) {
			String stepName = stepList.getText("name");
			
			// Check that this step hasn't already been done.
			// This means that if we rerun the batch, we only
			// have to do the stuff that hasn't been done yet.
			String stepStatus = stepNo < restartStep ? "skipped" : findStepStatus(stepNo);
			if(stepStatus == null || stepStatus.equals("retry")) {
			
				// Read the input files for this step
				XNodes inputList = stepList.getNodes("./input");
				int numInputs = inputList.getNumNodes();
				// Sized from the declared inputs; each input must resolve, or the step throws
				// before the plugin runs.
				TransformData[] inputs = new TransformData[numInputs];
				int inputCnt = 0;
				while(inputList.next()) {
					String str = inputList.getText(".");
					// The restart step reads its restart files. Any other file this retry version
					// has not written itself is the retried version's.
					String inputFilename = stepNo == restartStep ? findStepDataFile(stepNo, "restart", inputCnt + 1)
							: findFileToUseForInput(def, stepNo, str);
					for(String v = version; (inputFilename == null || !new File(inputFilename).exists()) && v.indexOf(".") > 0; ) {
						v = v.substring(0, v.lastIndexOf("."));
						inputFilename = new TransformBatchRun(batchName, v).findFileToUseForInput(def, stepNo, str);
					}
					if(inputFilename == null) {
						throw new TransformException("Step " + stepNo + ": invalid input (" + str + ")");
					}
					inputs[inputCnt] = Spreadsheet.readSpreadsheet(inputList, inputFilename);
					inputCnt++;
				}
				
				// Allow the plugin to transform this data
				String type = stepList.getText("type");
				TransformPlugin t;
				if(type.equals("copy")) {
					t = new TransformPlugin_copy();
				} else if(type.equals("transform")) {
					t = new TransformPlugin_transform();
				} else if(type.equals("literal")) {
					t = new TransformPlugin_literal();
				} else if(type.equals("sort")) {
					t = new TransformPlugin_sort();
				} else if(type.equals("join")) {
					t = new TransformPlugin_join();
				} else if(type.equals("dbSelect")) {
					t = new TransformPlugin_dbSelect();
				} else if(type.equals("itasmSelect")) {
					t = new TransformPlugin_itasmSelect();
				} else if(type.equals("checkColumns")) {
					t = new TransformPlugin_checkColumns();
				} else if(type.equals("assetLoad")) {
					t = new TransformPlugin_assetLoad();
				} else if(type.equals("employeeUpdate")) {
					t = new TransformPlugin_employeeUpdate();
				} else if(type.equals("employeeUpdate")) {
					t = new TransformPlugin_employeeUpdate();
				} else if(type.equals("ldif")) {
					t = new TransformPlugin_ldif();
				} else {
					t = findTransformClass(type);
				}
				// The plugin fills in its outputs and any inputs to be retried.
				// The number of these is not known here, so allow room for up to 10.
				TransformParams files = new TransformParams();
				files.inputs = inputs;
				files.outputs = new TransformData[10]; // Unknown number
				files.retryInputs = new TransformData[10];
				status = t.transform(stepList, files);

				// Write output spreadsheets, using the original data
				XNodes outputList = stepList.getNodes("./output");
				// Output descriptions are given out in order to the non-null outputs only, so a
				// gap in the outputs array moves the remaining descriptions forward. The file
				// number still follows the array index.
				for(int outputCnt = 0; outputCnt < files.outputs.length; outputCnt++) {
					if(files.outputs[outputCnt] != null) {
						// Give the new output a description (to be shown on the main page)
						if(outputList.next()) {
							String description = outputList.getText(".");
							files.outputs[outputCnt].setDescription(description);
						}
						
						String outputFilename = stepDataFile(stepNo, "output", outputCnt+1);
						Spreadsheet.writeSpreadsheet(null, files.outputs[outputCnt], outputFilename);
					}
				}

				// Record the result of this plugin
				setStepStatus(stepNo, status);
				
				// If it was partial or failed, write the retry inputs for a new run.
				if(status.equals("partial") || status.equals("failed")) {
					
					// There is a retry. Write the data out so we can restart
					// at the failed record.
					String retryPrefix = version + "." + retryNo++;
					TransformBatchRun newRun = new TransformBatchRun(batchName, retryPrefix);
					// Retry inputs are written up to the first null slot; anything after a gap is
					// dropped.
					for(int fileCnt = 0;
							fileCnt < files.retryInputs.length && files.retryInputs[fileCnt] != null
							&& files.retryInputs[fileCnt] != null; fileCnt++) {
						String filename = newRun.stepDataFile(stepNo, "restart", fileCnt + 1);
						Spreadsheet.writeSpreadsheet(null, files.retryInputs[fileCnt], filename);
					}
					// The retry run needs a restart file for every input of the step (readyToRun):
					// where the plugin gave no retry data, the input goes on as it was.
					for(int fileCnt = 0; fileCnt < numInputs; fileCnt++) {
						if(files.retryInputs[fileCnt] == null) {
							Spreadsheet.writeSpreadsheet(null, inputs[fileCnt], newRun.stepDataFile(stepNo, "restart", fileCnt + 1));
						}
					}
				}
				// A failed step keeps finalStatus at "failed" unless a later step asks for a retry.
				if(!finalStatus.equals("failed") || status.equals("retry")) {
					finalStatus = status;
				}
				if(status.equals("partial")) {
					wasPartial = true;
				} else if(status.equals("retry")) {
					// A "retry" step stops the run; the steps after it are not run, but the final
					// outputs are still copied below.
					break;
				}
			} else {
				if(stepStatus.equals("partial"))
					wasPartial = true;
				
				// Just reuse the output we already have
				System.out.println("Skipping step " + stepNo + "(" + stepName + ")");
			}
			stepNo++;
		}
		
		// Create the output spreadsheet, according to the output section
		// of the definition file.
		XNodes outputList = def.getNodes("/*/output");
		int outputCnt = 1;
		while(outputList.next()) {
			
			// Find the mapping to the step output
			String str = outputList.getText("source");
			// Final outputs whose source cannot be resolved are skipped, but their number is still
			// used up, so the output numbers keep matching the definition order.
			String inputFilename = findFileToUseForInput(def, -1, str);
			for(String v = version; (inputFilename == null || !new File(inputFilename).exists()) && v.indexOf(".") > 0; ) {
				v = v.substring(0, v.lastIndexOf("."));
				inputFilename = new TransformBatchRun(batchName, v).findFileToUseForInput(def, -1, str);
			}
			if(inputFilename != null) {
				// Copy the input to the output
				String outputFilename = outputFilename(outputCnt);
				copyFile(inputFilename, outputFilename);
			}
			outputCnt++;
		}
		
		if(finalStatus.equals("failed")) {
			// Just set to failed
			setStatus("failed");
		} else if(finalStatus.equals("retry")) {
			// Wait for a retry
			setStatus("retry");
		} else if(wasPartial) {
			// Mark as partial finished (that's all we could do)
			setStatus("partial");
		} else {
			// Mark as successful
			setStatus("done");
		}
	}
	
	/**
	 * Copy an input file to an output file.
	 * 
	 * @throws TransformException 
	 */
	private void copyFile(String from, String to) throws TransformException {
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = new FileInputStream(from);
			os = new FileOutputStream(to);
			byte[] buf = new byte[4096];
			for(;;) {
				int len = is.read(buf);
				// read returns -1 at end of stream; 0 cannot occur here because buf is not empty.
				if(len <= 0)
					break;
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
			return;
			
		} catch (IOException e) {
			try {
				if(is != null)
					is.close();
			} catch (IOException e1) {
			}
			try {
				if(os != null)
					os.close();
			} catch (IOException e1) {
			}
			// Removes a partial copy so no half-written output is left behind.
			new File(to).delete();
			throw new TransformException("Could not copy to file "+ to);
		}
	}
	
	
	/**
	 * Instantiate a transformation plugin class.
	 * 
	 * @throws TransformException
	 */
	private TransformPlugin findTransformClass(String className) throws TransformException {
		// Falls back to any class name on the classpath that has a public no-argument constructor
		// and implements TransformPlugin.
		try {
			// Create an instance of the specified class
			Class<?> pluginClass = Class.forName(className);
			Object plugin = pluginClass.newInstance();
			
			// Check the instance is of the right type
			if(!(plugin instanceof TransformPlugin)) {
				throw new TransformException("'" + className + "' is not of type " + TransformPlugin.class.getName());
			}
			return (TransformPlugin) plugin;
			
		} catch(NoClassDefFoundError e) {
			throw new TransformException("Class no longer exists: " + className);
		} catch(ClassNotFoundException e) {
			throw new TransformException("Unknown class: " + className);
		} catch(InstantiationException e) {
			throw new TransformException("Interface or abstract class: " + className);
		} catch(IllegalAccessException e) {
			throw new TransformException("Class is not public or does not have null constructor: " + className);
		}
	}

	/**
	 * Sort into reverse version order (newest first).
	 * The newest version is the version with the most dots in it,
	 * then later numbers.
	 */
	@Override
	public int compareTo(TransformBatchRun other) {
		int rv = batchName.compareTo(other.batchName);
		if(rv != 0)
			return rv;
		
		// Work down the levels of version numbers, seeing which is newer.
		String version1 = this.version;
		String version2 = other.version;
		// Versions are compared one dot-separated level at a time, higher numbers first. "2.1"
		// against "2.3": level one gives 2 and 2, so equal; level two gives 1 and 3, so rv = 3 - 1
		// = 2 and "2.3" sorts first.
		while(true) {
			// When one version runs out of levels first, the one with more levels sorts first, so
			// a retry run "2.1" comes before its parent "2".
			if(version1.equals("")) {
				if(version2.equals(""))
					return 0;
				return 1;
			}
			if(version2.equals(""))
				return -1;
			
			// Get the first level from each
			int pos1 = version1.indexOf(".");
			// A dot at position 0 is not treated as a separator, so a version like ".5" is read as
			// one non-numeric level.
			String val1 = (pos1 > 0)? version1.substring(0, pos1) : version1;
			version1 = (pos1 > 0)? version1.substring(pos1 + 1) : "";
			int pos2 = version2.indexOf(".");
			String val2 = (pos2 > 0)? version2.substring(0, pos2) : version2;
			version2 = (pos2 > 0)? version2.substring(pos2 + 1) : "";
			
			//  Make sure they're both integers
			int num1 = 0;
			try {
				num1 = Integer.parseInt(val1);
			} catch(NumberFormatException e) {
				// Ignore this
			}
			int num2 = 0;
			try {
				num2 = Integer.parseInt(val2);
			} catch(NumberFormatException e) {
				// Ignore this
			}
			
			/*
			 * See which version number is higher, but reverse order because
			 * we want the higher ones to come first when sorted.
			 */
			rv = num2 - num1;
			if(rv != 0) {
				return rv;
			}
		}
	}		
}
