package norbelio.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.RepositoryException;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Represents the repository. You can create target git repository's path
 * (local, remote or bare) and username with credentials. Note: remember if the repository is remote or bare,
 * username and credentials are required for specific services such as clone, push, pull and fetch.
 *
 */
public class GitRepository {
	private Logger logger = LoggerFactory.getLogger(GitRepository.class);
	
	/**
	 * Shared by every instance: getSyncList() and sync() both lock on it, so only one Ruby script
	 * runs at a time across all GitRepository objects.
	 */
	private static String gitSyncObject = "";
	
	@Deprecated // Handling of Git is now done via proxied ruby script
	private Git git;
	
	private String commitMessage;
	private String username;
	private String password;
	private String directory;
	private UsernamePasswordCredentialsProvider userCredentials;
		
	private static final String COMMIT_MESSAGE_DEFAULT = "Sync with repository";
	private static final String SYNC_SCRIPT = "syncWithGit.rb";		// Lists, syncs, pushes and pulls against the remote repository.
	private static final String PROMOTE_SCRIPT = "promoteWebdesign.rb";		// Lists and promotes items from one branch to another.
	
	
	private static final String CONFIG_ORIGIN_SECTION = "origin";
	private static final String CONFIG_KEY_FETCH = "fetch";
	private static final String CONFIG_KEY_MIRROR = "mirror";
	private static final String CLONE_LOG_FILE = "clone_";
	private static final String FETCH_LOG_FILE = "fetch_";
	/**
	 * Constructs a GitRepository with the username, password and the repository's directory specified.
	 *
	 * @param directory the local or bare repository's path to be created
	 * @param username HTTP username (required only for remote or bare repository)
	 * @param password HTTP password (required only for remote or bare repository)
	 */
	@SuppressWarnings("deprecation")
	public GitRepository(String directory, String username, String password)  throws JGitInternalException {
		// Remember the credentials
		this.username = username;
		this.password = password;
		// The provider stays null unless both values are given, and clone() then passes null
		// credentials. Empty strings still build a provider here, but checkIfInitialize() rejects
		// them.
		if(this.username != null && this.password != null) {
			this.userCredentials = new UsernamePasswordCredentialsProvider(username, password);
		}
		
		// Remember the path to the git repository
		this.directory = directory;
	}

	/**
	 * Check if the repository is initialized
	 * @throws JGitInternalException The NorbeLio version of Not a git repository (or any of the parent directories)
	 */
	@SuppressWarnings("deprecation")
	private void checkIfInitialize() throws JGitInternalException {
		// Every method that calls this fails on blank credentials, even local-only operations such
		// as status or branch listing.
		if(username == null || password == null || username.equals("") || password.equals("")) {
			throw new JGitInternalException("User credentials not defined. ");
		}
		// The repository is opened once and cached; later calls skip both the existence check and
		// Git.open().
		if(!(git instanceof Git)) {
			try {
				logger.info("Git repository is "+directory);
				File file = new File(directory);
				boolean isGitExist = file.exists();
				// Only existence is tested here. A directory that exists but is not a repository
				// fails inside Git.open() instead and is reported with the same message.
				if(!isGitExist) {
					throw new JGitInternalException("Not a git repository (or any of the parent directories)");
				}
				git = Git.open(new File(directory));
			} catch(IOException e) {
				logger.error("checkIfInitialize() "+e.fillInStackTrace());
				throw new JGitInternalException("Not a git repository (or any of the parent directories)");
			}
		}
	}

	/**
	 * Create progress monitor and set output text file 
	 * @param type clone or fetch methods
	 * @return a TextProgressMonitor reference
	 */
	private TextProgressMonitor createProgressMonitor(String type) {
		// Splits on the last '/': for "/srv/repos/site" the log directory is
		// "/srv/repos/site-log". A path with no '/' gives "site-log" relative to the working
		// directory. A trailing '/' gives an empty name and "/srv/repos/site/-log".
		String gitDir = directory.substring(directory.lastIndexOf("/")+1);
		String logDir = directory.substring(0, directory.lastIndexOf("/")+1) + gitDir + "-log";
		File fileLogDir = new File(logDir);
		if(!fileLogDir.exists()){
			// mkdir() creates only the last level, so the repository's parent directory must
			// already exist.
			fileLogDir.mkdir();
		}
		
		// One file per call, e.g. "fetch_<millis>.log", so repeated runs keep separate logs.
		String logName = logDir+"/"+type+System.currentTimeMillis()+".log";
		File log = new File(logName);
		TextProgressMonitor progressMonitor = null;
		// If a file with that name already exists, for example from two calls in the same
		// millisecond, no monitor is created and null is returned.
		if(!log.exists()) {
			try {
				log.createNewFile();
				progressMonitor = new TextProgressMonitor(new PrintWriter(log));
			} catch(IOException e) {
				logger.error("createProgressMonitor() "+e.fillInStackTrace());
				throw new JGitInternalException(e.getMessage());
			}
		}
		
		return progressMonitor;
	}
	
	/**
	 * Clones an existing repository. The source can be a remote or bare
	 * repository or a public git repository. if you clone to a bare
	 * repository, the mirror mechanism is used. if the clone failed because of
	 * an authentication failure when cloning a bare or remote repository, check
	 * your username and password.
	 * 
	 * @param uri
	 *            the URI of a repository.
	 * @param isBare
	 *            true if the clone has no working tree(pure git repository).
	 * @return Git object.
	 * @throws IOException
	 * @throws InvalidRemoteException
	 * @throws TransportException
	 * @throws GitAPIException
	 * @throws JGitInternalException
	 *             if the clone command fails.
	 *             If the clone fails because of an authentication failure
	 *             when cloning a bare or remote repository, check your
	 *             username and password.
	 */
	@SuppressWarnings("deprecation")
	public Git clone(String uri, boolean isBare) throws IOException, JGitInternalException, 
			InvalidRemoteException, TransportException, GitAPIException {
		// The monitor and its log directory are created before the clone starts, so the log exists
		// even when the clone fails.
		CloneCommand cloneRep = Git.cloneRepository();
		cloneRep.setProgressMonitor(createProgressMonitor(CLONE_LOG_FILE));
		try {
			this.git = cloneRep.setURI(uri)
					.setDirectory(new File(this.directory)).setBare(isBare)
					.setCredentialsProvider(this.userCredentials).call();
		} catch(JGitInternalException e) {
			logger.error("clone() "+e.fillInStackTrace());
			// Rethrows with only the cause's message; the original stack trace is kept only in the
			// server log.
			throw new JGitInternalException(e.getCause().getMessage());
		}
		if(isBare) {
			StoredConfig config = this.git.getRepository().getConfig();
			config.setBoolean(ConfigConstants.CONFIG_REMOTE_SECTION, CONFIG_ORIGIN_SECTION, CONFIG_KEY_MIRROR, true);
			config.setString(ConfigConstants.CONFIG_REMOTE_SECTION, CONFIG_ORIGIN_SECTION, CONFIG_KEY_FETCH, "+refs/*:refs/*");
			// Without save() the settings stay in memory only, and a later Git.open() would not
			// see them.
			config.save();
		}
		return this.git;
	}

	/**
	 * Gets the repository
	 *
	 *
	 * @return Git object type
	 */
	@SuppressWarnings("deprecation")
	public Git getGit() {
		// Opens the repository on first use. Throws if credentials are blank or the directory is
		// missing.
		checkIfInitialize();
		return git;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Get a list of files the system would sync.
	 * 
	 * @return sorted list of items
	 * @throws RepositoryException 
	 */
	public List<String> getSyncList(String source_branch, String destination_branch, StringBuffer allOutput) throws RepositoryException {
		List<String> list;
		
		// Same lock as sync(), so a listing never runs while a sync or promote is changing the
		// repository.
		synchronized(gitSyncObject) {
			checkIfInitialize();	//XXX is this needed
			
			// Run the script
			TWebapp currentWebapp = NorbeLio.getCurrentWebapp();
		
			String command;
			List<String> commandArgs = new ArrayList<String>();
			// A non-empty source branch selects the promote script in list mode. A null or empty
			// one falls back to the sync listing and ignores destination_branch.
			if(source_branch != null && !source_branch.equals("")) {
				String scriptPath = currentWebapp.cfgFilename("bin", PROMOTE_SCRIPT);
				if(scriptPath == null) throw new RepositoryException("Could not find "+"bin/"+PROMOTE_SCRIPT);
				
				// This string is only logged. The process gets the separate argument list, so no
				// shell parses spaces or quotes in branch names. String.valueOf() turns a null
				// directory or destination into the text "null".
				command = "ruby "+scriptPath+" "+directory+" list "+source_branch+" "+destination_branch;
				commandArgs.add("ruby");
				commandArgs.add(scriptPath);
				commandArgs.add(String.valueOf(directory));
				commandArgs.add("list");
				commandArgs.add(source_branch);
				commandArgs.add(String.valueOf(destination_branch));
			} else {
				String scriptPath = currentWebapp.cfgFilename("bin", SYNC_SCRIPT);
				if(scriptPath == null) throw new RepositoryException("Could not find "+"bin/"+SYNC_SCRIPT);
				
				command = "ruby "+scriptPath+" "+directory+" list";
				commandArgs.add("ruby");
				commandArgs.add(scriptPath);
				commandArgs.add(String.valueOf(directory));
				commandArgs.add("list");
			}
			logger.info(command);
			System.out.println("$ "+command);
			list = new ArrayList<String>();
			try {
				// The child inherits this JVM's environment. stderr is merged into stdout, so one
				// reader drains both and the script never blocks on a full pipe.
				Process proc = new ProcessBuilder(commandArgs).redirectErrorStream(true).start();
				
				// Get the stdout and stderr messages
				InputStream stdout = proc.getInputStream();
				
				// Log any issues to the server log and save to output
				InputStreamReader bufferedStdout = new InputStreamReader(stdout);
				BufferedReader brR = new BufferedReader(bufferedStdout);
				String line = null;
				boolean reachedTheEnd = false;
				// Stops at END-OF-DATA; what the script prints after the marker is read below.
				while ((line = brR.readLine()) != null) {
					logger.info("stdout: "+line);
					allOutput.append(line+"\n");
					
					// The list of items is return in lines starting "ITEM "
					line = line.trim();
					// Only the four item folders are accepted, with or without a leading '^'. The
					// '^' is kept, so "ITEM ^widgets/a" yields "^widgets/a". Other ITEM lines are
					// ignored.
					if(line.startsWith("ITEM widgets/")||line.startsWith("ITEM ^widgets/")||line.startsWith("ITEM pageData/")||line.startsWith("ITEM ^pageData/")||line.startsWith("ITEM navpoints/")||line.startsWith("ITEM ^navpoints/")||line.startsWith("ITEM themes/")||line.startsWith("ITEM ^themes/")) {
						String item = line.substring("ITEM ".length());
						//XXX Do nothing with the prefix
						list.add(item);
					}
					
					// The script says it completed the list, even if we got no items
					else if(line.startsWith("END-OF-DATA")) {
						reachedTheEnd = true;
						break;
					}
					
				}
		        
				// Log and save whatever follows END-OF-DATA, reading to the end before waitFor().
		        line = brR.readLine();
		        while (line != null) {
					logger.info("stdout: "+line);
					allOutput.append(line+"\n");
		            line = brR.readLine();
		        }
		        
		        
		        // Check the command completed happily.
		        int exitStatus = proc.waitFor();
				// Success needs both a zero exit status and the END-OF-DATA marker. An empty list
				// is valid only when the marker was seen.
				if(exitStatus != 0) {
					logger.error("Error in getSyncList(): exit-status="+exitStatus+"\noutput="+allOutput.toString());
					throw new RepositoryException("Error in getSyncList(): Command ended with status "+exitStatus+".");
				}
				if(!reachedTheEnd) {
					logger.error("Error in getSyncList(): did not find END-OF-DATA marker.\noutput="+allOutput.toString());
					throw new RepositoryException("Error in getSyncList(): did not find END-OF-DATA marker.");
				}
				
			} catch(IOException ex) {
				logger.error("Error in getSyncList(): "+ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				// Keeps the original stack trace so the RepositoryException points at where the
				// I/O failed.
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			} catch(InterruptedException ex) {
				logger.error("Error in getSyncList(): "+ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			}
			
			// Returns our list of items
			Collections.sort(list);
		}
		// The list is in natural String order. Because '^' sorts before lowercase letters, every
		// '^'-prefixed item comes first, e.g. "^widgets/b" before "pageData/a".
		return list;
	}
	
	
	

	
	/**
	 * Syncs with the repository, or promotes the selected items from one branch to another.
	 * 
	 * @return 0 on success
	 * @throws RepositoryException 
	 */
	public int sync(String sourceBranch, String destinationBranch, String widgetList, String navpointList, String pagedataList, String themeList, StringBuffer allOutput) throws RepositoryException {
		// Same lock as getSyncList(); a second sync waits until the running script has exited.
		synchronized(gitSyncObject) {
			checkIfInitialize(); //XXX Do we need this?
			
			// Create the command line
			String command;
			List<String> commandArgs = new ArrayList<String>();
			// Promote mode. Widgets can only be selected when promoting; in sync mode widgetList
			// is ignored.
			if(sourceBranch != null && !sourceBranch.equals("")) {
				// Promoting between branches
				String scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", PROMOTE_SCRIPT);
				command = "ruby "+scriptPath+" "+directory+" promote "+sourceBranch+" "+destinationBranch;
				commandArgs.add("ruby");
				commandArgs.add(String.valueOf(scriptPath));
				commandArgs.add(String.valueOf(directory));
				commandArgs.add("promote");
				commandArgs.add(sourceBranch);
				commandArgs.add(String.valueOf(destinationBranch));
				if(widgetList != null && !widgetList.equals("")) {
					// The literal "all" becomes a dedicated flag. Any other non-empty value is
					// passed unchanged as one argument after "--widgets".
					if(widgetList.equals("all")) {
						command += " --all-widgets";
						commandArgs.add("--all-widgets");
					} else {
						command += " --widgets "+widgetList;
						commandArgs.add("--widgets");
						commandArgs.add(widgetList);
					}
				}
			} else {
				// Sync to/from the GIT repository
				String scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", SYNC_SCRIPT);
				command = "ruby "+scriptPath+" "+directory+" sync";
				commandArgs.add("ruby");
				commandArgs.add(String.valueOf(scriptPath));
				commandArgs.add(String.valueOf(directory));
				commandArgs.add("sync");
			}
			
			// These selections apply in both promote and sync mode.
			if(navpointList != null && !navpointList.equals("")) {
				if(navpointList.equals("all")) {
					command += " --all-navpoints";
					commandArgs.add("--all-navpoints");
				} else {
					command += " --navpoints "+navpointList;
					commandArgs.add("--navpoints");
					commandArgs.add(navpointList);
				}
			}
			if(pagedataList != null && !pagedataList.equals("")) {
				if(pagedataList.equals("all")) {
					command += " --all-pagedata";
					commandArgs.add("--all-pagedata");
				} else {
					command += " --pagedata "+pagedataList;
					commandArgs.add("--pagedata");
					commandArgs.add(pagedataList);
				}
			}
			if(themeList != null && !themeList.equals("")) {
				if(themeList.equals("all")) {
					command += " --all-themes";
					commandArgs.add("--all-themes");
				} else {
					command += " --themes "+themeList;
					commandArgs.add("--themes");
					commandArgs.add(themeList);
				}
			}
			logger.info(command);
			
			// Run the command
			try {
				// stderr is merged into stdout, so one reader drains both and allOutput holds the
				// lines in the order the script wrote them.
				Process proc = new ProcessBuilder(commandArgs).redirectErrorStream(true).start();
				
				// Get the stdout and stderr messages
				InputStream stdout = proc.getInputStream();
				
				// Log any issues to the server log and save to allOutput
				InputStreamReader bufferedStdout = new InputStreamReader(stdout);
				BufferedReader brR = new BufferedReader(bufferedStdout);
				String line = null;
				while ((line = brR.readLine()) != null) {
					logger.info("stdout: "+line);
					allOutput.append(line+"\n");
				}
		        
		        
		        // Check the command completed happily.
		        int exitStatus = proc.waitFor();
				// Only the exit status decides success here; no end marker is expected.
				if(exitStatus != 0) {
					logger.error("Error in sync(): exit-status="+exitStatus+"\noutput="+allOutput.toString());
					throw new RepositoryException("Error in sync(): Command ended with status "+exitStatus);
				}
			} catch(IOException ex) {
				logger.error("Error in sync(): "+ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			} catch(InterruptedException ex) {
				logger.error("Error in sync(): "+ex.fillInStackTrace());
				RepositoryException exception = new RepositoryException(ex.toString());
				exception.setStackTrace(ex.getStackTrace());
				throw exception;
			}
		}
		// Always 0; every failure is reported by throwing RepositoryException.
		return 0;

		
	}
	

	
	/**
	 * Stages files whose path contains pattern as a plain substring; "*" matches everything and
	 * there is no globbing. Returns true if at least one file was added or removed.
	 */
	public boolean addZZ(String pattern) throws IOException, NoWorkTreeException, GitAPIException {
		checkIfInitialize();
		logger.info("Add and remove files matching pattern: "+pattern+".");
		boolean isChange = false;
		Status status = git.status().call();
		// Files already in the index are added again so working-tree edits made since staging are
		// picked up.
		Iterator<String> iterator = status.getAdded().iterator();
		while(iterator.hasNext()) {
			String file = iterator.next();
			if(pattern.equals("*") || file.contains(pattern)) {
				logger.info("adding new file "+file);
				git.add().addFilepattern(file).call();
				isChange = true;
			}
		}
		iterator = status.getUntracked().iterator();
		while(iterator.hasNext()) {
			String file = iterator.next();
			if(pattern.equals("*") || file.contains(pattern)) {
				logger.info("adding untracked file "+file);
				git.add().addFilepattern(file).call();
				isChange = true;
			}
		}
		iterator = status.getModified().iterator();
		while(iterator.hasNext()) {
			String file = iterator.next();
			if(pattern.equals("*") || file.contains(pattern)) {
				logger.info("adding modified file "+file);
				// setUpdate(true) stages only already tracked files, so updating a modified path
				// picks up no untracked files.
				git.add().addFilepattern(file).setUpdate(true).call();
				isChange = true;
			}
		}
		iterator = status.getChanged().iterator();
		while(iterator.hasNext()) {
			String file = iterator.next();
			if(pattern.equals("*") || file.contains(pattern)) {
				logger.info("adding changed file "+file);
				git.add().addFilepattern(file).setUpdate(true).call();
				isChange = true;
			}
		}
		// Removed and missing files are dropped from the index with rm. Missing means deleted from
		// the working tree but still indexed.
		iterator = status.getRemoved().iterator();
		while(iterator.hasNext()) {
			String file = iterator.next();
			if(pattern.equals("*") || file.contains(pattern)) {
				logger.info("removing file "+file);
				git.rm().addFilepattern(file).call();
				isChange = true;
			}
		}
		iterator = status.getMissing().iterator();
		while(iterator.hasNext()) {
			String file = iterator.next();
			if(pattern.equals("*") || file.contains(pattern)) {
				logger.info("removing file "+file);
				git.rm().addFilepattern(file).call();
				isChange = true;
			}
		}
		return isChange;
	}

	/**
	 * Only checks that the repository can be opened; the message is not used. No exception
	 * escapes: any failure returns false.
	 */
	public boolean commitZZ(String message) {
		// Is this really different to pushZZ() ...
		try {
			checkIfInitialize();
			return true;
		} catch(Exception e) {
			
			logger.error("Error committing to git: "+e);
			return false;
		}
	}

	public boolean pushZZ() {
		// This check is outside the try, so blank credentials or a missing directory throw instead
		// of returning false.
		checkIfInitialize();	//XXX Why did we want to have it checked???
		
			logger.info("Pushing to remote repository...");
			String scriptPath = null;
			try {
				scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", SYNC_SCRIPT);
			} catch (RepositoryException e) {
				logger.error("Could not find script: " + SYNC_SCRIPT);
				return false;
			}
			// Always pushes to origin master; this string is only logged.
			String command = "ruby " + scriptPath+" --push "+directory+" origin master";
			logger.info(command);

			try {
				String[] commandArgs = { "ruby", String.valueOf(scriptPath), "--push", String.valueOf(directory), "origin", "master" };
				// stderr is merged into stdout, so one reader drains both.
				Process proc = new ProcessBuilder(commandArgs).redirectErrorStream(true).start();
				// Log any issues to the server log
				InputStream isRes = proc.getInputStream();

				// Script output goes to the server log only and is not returned to the caller.
				InputStreamReader isrRes = new InputStreamReader(isRes);
				BufferedReader brR = new BufferedReader(isrRes);
				String line = null;
				while ((line = brR.readLine()) != null) {
					logger.info("stdout: "+line);
		        }

		        // Check the command completed happily.
		        int exitStatus = proc.waitFor();
		        // Success is decided only by the script's exit status.
		        if (exitStatus == 0) {
		        	return true;
		        }
		        return false;

			} catch(Exception ex) {
				logger.error("Push failed: "+ex.fillInStackTrace());
				return false;
			}
	}
	

	public boolean pullZZ() throws JGitInternalException {
		// Outside the try, so initialisation failures throw rather than return false.
		checkIfInitialize();	//XXX Why did we want to do this???
		
		logger.info("Pull from remote repository...");
		String scriptPath = null;
		try {
			scriptPath = NorbeLio.getCurrentWebapp().cfgFilename("bin", SYNC_SCRIPT);
		} catch (RepositoryException e) {
			logger.error("Could not find script: " + SYNC_SCRIPT);
		}
		String command = "ruby " + scriptPath+" --pull "+directory+" origin master";
		logger.info(command);

		try {
			String[] commandArgs = { "ruby", String.valueOf(scriptPath), "--pull", String.valueOf(directory), "origin", "master" };
			// stderr is merged into stdout, so one reader drains both.
			Process proc = new ProcessBuilder(commandArgs).redirectErrorStream(true).start();
			// Log any issues to the server log
			InputStream isRes = proc.getInputStream();

			InputStreamReader isrRes = new InputStreamReader(isRes);
			BufferedReader br = new BufferedReader(isrRes);
			String line = null;
			while ((line = br.readLine()) != null) {
				logger.info("stdout: "+line);
	        }

	        // Check the command completed happily.
	        int exitStatus = proc.waitFor();
	        if (exitStatus == 0) {
	        	return true;
	        }
	        return false;

		} catch(Exception ex) {
			logger.error("Error running git pull: " + ex);
			return false;
		}
	}
	
	public boolean fetch() throws JGitInternalException, InvalidRemoteException {
		// Outside the try: initialisation failures throw, while fetch failures below return false.
		checkIfInitialize();
		logger.info("fetch() start...");
		try {
			FetchCommand fetch = git.fetch();
			fetch.setProgressMonitor(createProgressMonitor(FETCH_LOG_FILE));
			fetch.call();
		} catch(Exception e) {
			
			Throwable cause = e.getCause();
			String message = cause != null ? cause.getMessage() : null;
			
			// A cause whose message is exactly "Nothing to fetch." counts as success; any other
			// failure is logged and returns false.
			if("Nothing to fetch.".equals(message)) {
				logger.info("Nothing to fetch.");
				return true;
			}
			logger.error("fetch() "+e.fillInStackTrace());
			return false;
		} finally {
			logger.info("fetch() end...");
		}
		return true;
	}
	
	/**
	 * Tests if the repository has changed
	 * 
	 * @return true if the repository is no change since the last commit.
	 */
	public boolean isClean() throws NoWorkTreeException, IOException, GitAPIException {
		// Does not call checkIfInitialize(), so git must already have been opened by clone() or
		// another method.
		Status status = git.status().call();
		return status.isClean();
	}
	
	public List<Ref> getBranchList() throws GitAPIException {
		checkIfInitialize();
		return git.branchList().call();
	}
	
	public Iterable<RevCommit> getLogs() throws JGitInternalException, GitAPIException {
		checkIfInitialize();
		return git.log().call();
	}
	
	public void setCommitMsg(String commitMsg){
		// Requires valid credentials and an openable repository even though it only stores the
		// message.
		checkIfInitialize();
		this.commitMessage = commitMsg;
	}
	
	public String getDirectory() {
		return this.directory;
	}
	
	protected String getUsername() {
		return this.username;
	}
	
	protected String getPassword(){
		return this.password;
	}
	
	protected String getCommitMessage(){
		// Falls back to the default when no message was set.
		return this.commitMessage == null ? COMMIT_MESSAGE_DEFAULT : this.commitMessage;
	}
	
	public static void main(String args[]) {
        try {
        	System.out.println("Creating Process...");
            // The script and the repository are the settings git.syncScript and git.directory (the
            // defaults are the paths the demo had).
            ProcessBuilder pb = new ProcessBuilder("ruby", System.getProperty("git.syncScript", "/Users/developer/Development/NorbeLio-8.3.1/norbelio/config/bin/syncWithGit.rb"),
                    System.getProperty("git.directory", "/Users/developer/Development/NorbeLio-8.3.1/webdesign/sample-webdesign"), "list");
            // Merges stderr into stdout so one reader drains both, and the child cannot block on a
            // full stderr pipe.
            pb.redirectErrorStream(true);

            Process p = pb.start();
            InputStream in = p.getInputStream();
            
    		InputStreamReader is = new InputStreamReader(in); 
    		BufferedReader br = new BufferedReader(is);	
            String read = br.readLine();
            while(read != null) {
                System.out.println(read);
                read = br.readLine();
            }
            
            // Waits one second after output ends; destroy() then stops the process if it is still
            // running.
            Thread.sleep(1000);
            p.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
