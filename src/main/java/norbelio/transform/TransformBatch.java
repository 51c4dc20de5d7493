package norbelio.transform;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * This represents the Transform Batch directory that contains information
 * about a particular Transform Batch, such as the status of each batch run,
 * and where to find the temporary files for a particular run of the batch.
 * 
 */
public class TransformBatch {
	public static String TRANSFORM_DIRECTORY = "transform";
	public static String TRANSFORM_BATCH_DIRECTORY = "transform-run";
	public static String TRANSFORM_SUFFIX = ".transform";

	public static String STATUS_PREFIX = "status-";
	public static String STEP_PREFIX = "step";

	/**
	 * Constructor.
	 */
	public TransformBatch() {
	}

	/**
	 * Get the name of the directory for a Transform batch,
	 * creating the directory if necessary.
	 * 
	 * @param batchName
	 * @return the batch directory
	 * @throws RepositoryException 
	 */
	public static String batchDir(String batchName) throws RepositoryException {
		// Check the general TRANSFORM_BATCH_DIRECTORY exists
		TtConfig.cfgLocalDirectory(TRANSFORM_BATCH_DIRECTORY);
		
		// Make sure our Batch directory exists
		String dir = TRANSFORM_BATCH_DIRECTORY + File.separator + batchName;
        return TtConfig.cfgLocalDirectory(dir);
	}

	/**
	 * Get the filename of a transform definition.
	 * 
	 * @param batchName
	 * @return the definition filename
	 * @throws RepositoryException
	 */
	public static String definitionFile(String batchName) throws RepositoryException  {
		
		// For example, batch "orders" maps to "orders.transform" inside the transform directory.
		String filename = batchName+TRANSFORM_SUFFIX;
		return TtConfig.cfgFilename(TRANSFORM_DIRECTORY, filename);
	}

	/**
	 * Find the highest batch number that has been run, by examining
	 * the existing batches.
	 * 
	 * @param batchName
	 * @return the highest batch number, or 0 if none
	 * @throws RepositoryException 
	 */
	public static int findLastBatchNo(String batchName) throws RepositoryException {
		// batchDir also creates the directory, so a first call on a new batch finds no runs and
		// returns 0.
		File dir = new File(batchDir(batchName));
		int lastBatchNo = 0;

		// Get the existing batches
		String[] files = dir.list();
		for (int i=0; i<files.length; i++) {
			// Entries are named "<number>-...", so "12-status-ok" yields 12. Since pos must be
			// above 0, names starting with a dash are skipped, and non-numeric prefixes are
			// ignored.
			int pos = files[i].indexOf("-");
			if (pos>0) {
				String num = files[i].substring(0,pos);
				try {
					int batch = Integer.parseInt(num);
					if (batch > lastBatchNo) {
						lastBatchNo = batch;
					}
				} catch (NumberFormatException e) {
					// Ignore invalid numbers
				}
			}
		}
		
		return lastBatchNo;
	}

	
	/**
	 * Get the versions of a Transform Batch that have been run in the past.
	 * 
	 * @param batchName
	 * @return the runs, sorted, or null if the batch directory does not exist
	 * @throws RepositoryException 
	 */
	public static Enumeration<TransformBatchRun> getVersions(String batchName) throws RepositoryException {
		Hashtable<String,TransformBatchRun> table = new Hashtable<String,TransformBatchRun>();
		File dir = new File(batchDir(batchName));
		if (!dir.exists()) {
			return null;
		}

		// Get the directory contents
		String[] files = dir.list();
		for (int i=0; i<files.length; i++) {
			String name = files[i];
			// Each name splits at its first dash. For example, "3-step2-out.xls" gives version
			// "3", suffix "step2-out.xls" and step "step2".
			int pos = name.indexOf('-');
			if (pos < 0)
				continue;
			// The version stays a string here, unlike the parsed number in findLastBatchNo.
			String version = name.substring(0, pos);
			String suffix = name.substring(pos+1);
			
			// Each version gets one run record, shared by all its files, so a run with only a
			// status file is still listed.
			TransformBatchRun rec =table.get(version);
			if (rec == null) {
				rec = new TransformBatchRun(batchName,
						version);
				table.put(version, rec);
			}

			if (suffix.startsWith(STATUS_PREFIX)) {
				// Status files are not steps
			} else if (suffix.startsWith(STEP_PREFIX)) {
				pos = suffix.indexOf("-");
				if (pos>0) {
					String step = suffix.substring(0,pos);
					rec.foundStep(step);
				}
			}
		}
		
		// Get an enumeration of what we found
		Vector<TransformBatchRun> list = new Vector<TransformBatchRun>();
		Enumeration<TransformBatchRun> enumx = table.elements();
		while (enumx.hasMoreElements()) {
			TransformBatchRun rec = enumx.nextElement();
			list.add(rec);
		}
		// Hashtable order is arbitrary, so the result order comes entirely from
		// TransformBatchRun's natural ordering.
		Collections.sort(list);
		return list.elements();
		
	}
	

}
