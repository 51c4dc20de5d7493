package norbelio.misc;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.api.errors.TransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension of the GitRepository. A task that returns no value.
 * Asynchronous sync calls are handled using this class.
 *
 */
public class GitSynchronization extends GitRepository implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(GitSynchronization.class);

	private static final String CLONE_METHOD = "clone";
	private static final String FETCH_METHOD = "fetch";
	
	private Thread synchronizer;
	private String uri;
	private boolean isBare;
	private String method;
	private String name;
	
	/**
	 * Constructs a GitSynchronization with username, password and directory specified.
	 * 
	 * @param directory path to the repository's directory
	 * @param username HTTP username (required only for remote or bare repository)
	 * @param password HTTP password (required only for remote or bare repository)
	 * @throws IOException
	 */
	public GitSynchronization(String directory, String username, String password) throws IOException {
		super(directory, username, password);
	}
	
	/**
	 * Runs on the thread created by start(). method must be set first, or equals() throws
	 * NullPointerException. Failures are only logged; the caller that started the thread gets no
	 * result.
	 */
	@Override
	/**
	 * Gets called when the thread starts. In this case it executes the 
	 * clone() or fetch() method of super class.
	 */
	public synchronized void run(){
		try {
			if(method.equals(CLONE_METHOD)){
				super.clone(uri, isBare);
			} else if(method.equals(FETCH_METHOD)) {
				super.fetch();
			}
		} catch (NoFilepatternException e) {
			logger.error("run() "+e.fillInStackTrace());
		} catch (IOException e) {
			logger.error("run() "+e.fillInStackTrace());
		} catch (JGitInternalException e) {
			logger.error("run() "+e.fillInStackTrace());
		} catch (InvalidRemoteException e) {
			logger.error("run() "+e.fillInStackTrace());
		} catch (TransportException e) {
			logger.error("run() "+e.fillInStackTrace());
		} catch (GitAPIException e) {
			logger.error("run() "+e.fillInStackTrace());
		}
	}

	/**
	 * Starts the clone method in a thread named after the repository's directory.
	 * The progress is logged to a file in the repository's "-log" directory.
	 * 
	 * @return null, as the clone runs in the background
	 * @throws IOException 
	 */
	@Override
	public Git clone(String uri, boolean isBare) throws IOException, NoFilepatternException {
		// Unlike the superclass, returns at once and clones on a new thread named after the
		// directory.
		return clone(uri, isBare, getDirectory());
	}
	
	/**
	 * Starts the clone method in a thread with the given name
	 * @param uri the URI of the repository to clone
	 * @param isBare a boolean option whether the repository is bare or not
	 * @param name a String for naming the clone thread
	 * @return null, as the clone runs in the background
	 */
	public Git clone(String uri, boolean isBare, String name)throws IOException, NoFilepatternException {
		this.uri = uri;
		this.isBare = isBare;
		this.method = CLONE_METHOD;
		this.name = name;
		// The fields above are written before start(); Thread.start() makes them visible to the
		// new thread.
		start();
		// Callers get null, not a Git object; the git field is set later on the background thread.
		return null; // The clone runs asynchronously
	}
	
	/**
	 * starts a clone thread
	 */
	private void start() {
		if(this.name == null) {
			this.name = super.getDirectory();
		}
		this.synchronizer = new Thread(this, this.name);
		// Lowest priority so the clone yields CPU to other threads.
		this.synchronizer.setPriority(Thread.MIN_PRIORITY);
		this.synchronizer.start();
	}
	
	
}
