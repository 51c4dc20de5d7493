/*
 * Tests GitRepository and GitSynchronization against repositories built for the run under
 * target/git-run: class setup deletes any earlier run, creates a bare origin, clones it to a seed
 * and pushes a first commit of four files from the seed. The clone test clones origin in the
 * background, polls until the checkout appears, works on that clone, and then pushes a new commit
 * from the seed to check fetch. The ruby tests are skipped through Assume when /usr/bin/ruby is
 * missing; they place scripts in target/test-site/bin and read the seed's files. Test order is not
 * fixed and the seed and origin are shared, so a test can see a commit made by another.
 */
package norbelio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FileUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.repository.ProgramRun;
import norbelio.test.TestDb;

/**
 * GitRepository and GitSynchronization against a bare repository made for the run
 * (target/git-run/origin.git, filled from a seed clone): the background clone, then branches,
 * log, status, staging and fetch on the clone; the sync listing and the demo main() run the Ruby
 * script bin/syncWithGit.rb (the stand-in stubs/git/syncWithGit.rb, copied into the tests' top
 * layer for the run) and need ruby, as do the list, promote and push of scripts that write much to
 * both streams.
 */
public class GitRepositoryTest
{
	/**
	 * Every repository of the run lies below this directory, deleted at the start of setup so each
	 * run begins empty.
	 */
	static final File RUN = new File("target/git-run");
	static final File ORIGIN = new File(RUN, "origin.git");
	static final File SEED = new File(RUN, "seed");
	static final File CLONE = new File(RUN, "clone");

	/**
	 * Kept open after setup so tests can commit and push more files to origin.
	 */
	static Git seed;

	@BeforeClass
	public static void makeRepositories() throws Exception
	{
		TestDb.init();
		if (RUN.exists()) {
			FileUtils.delete(RUN, FileUtils.RECURSIVE);
		}
		Git.init().setBare(true).setDirectory(ORIGIN).call().close();
		// The seed is cloned from the bare origin so that its push goes back to origin without
		// further setup.
		seed = Git.cloneRepository().setURI(ORIGIN.toURI().toString()).setDirectory(SEED).call();
		// Each file's content is its own path; README lies outside the item folders.
		for (String f : new String[] { "widgets/menu/conf.xml", "pageData/home.xml", "navpoints/main.xml", "README" }) {
			write(new File(SEED, f), f);
		}
		// The pattern "." stages every new file.
		seed.add().addFilepattern(".").call();
		seed.commit().setMessage("First pages").setAuthor("t", "t@localhost").setCommitter("t", "t@localhost").call();
		seed.push().call();
	}

	static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void cloneInTheBackgroundThenWorkOnTheClone() throws Exception
	{
		// The last two arguments are the user name and password that the class is given.
		GitSynchronization sync = new GitSynchronization(CLONE.getPath(), "user", "password");
		// The test expects null back from clone while the clone goes on in the background.
		assertNull(sync.clone(ORIGIN.toURI().toString(), false));
		File checkedOut = new File(CLONE, "navpoints/main.xml");
		// Polls up to 100 times at 100 ms, at most about ten seconds, until the checkout shows
		// navpoints/main.xml; the extra 300 ms then leaves time for the clone to finish its work.
		for (int i = 0; i < 100 && !checkedOut.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertTrue(checkedOut.exists());
		// The clone writes a log directory next to the target, named after it with -log.
		assertTrue(new File(RUN, "clone-log").isDirectory());

		GitRepository repo = new GitRepository(CLONE.getPath(), "user", "password");
		List<Ref> branches = repo.getBranchList();
		assertEquals("refs/heads/master", branches.get(0).getName());
		RevCommit last = repo.getLogs().iterator().next();
		assertEquals("First pages", last.getFullMessage());
		assertTrue(repo.isClean());

		write(new File(CLONE, "widgets/menu/new.xml"), "new");
		write(new File(CLONE, "README"), "changed");
		// Only the widgets/ path is staged, so getAdded lists the new file and not README, which
		// is changed but not added.
		assertTrue(repo.addZZ("widgets/"));
		assertFalse(repo.isClean());
		assertEquals(Arrays.asList("widgets/menu/new.xml"),
				Arrays.asList(repo.getGit().status().call().getAdded().toArray()));

		write(new File(SEED, "themes/blue.css"), "blue");
		seed.add().addFilepattern(".").call();
		RevCommit pushed = seed.commit().setMessage("Theme").setAuthor("t", "t@localhost")
				.setCommitter("t", "t@localhost").call();
		seed.push().call();
		// The seed has just pushed a commit, so fetch has something to bring and must move
		// origin/master to it.
		assertTrue(repo.fetch());
		assertEquals(pushed.getId(), repo.getGit().getRepository().resolve("refs/remotes/origin/master"));
	}

	@Test
	public void syncListAndMainRunTheRubyScript() throws Exception
	{
		// Skips instead of failing when ruby is absent.
		Assume.assumeTrue("ruby is not installed", new File("/usr/bin/ruby").exists());
		File script = new File("target/test-site/bin/syncWithGit.rb");
		script.getParentFile().mkdirs();
		Files.copy(new File("stubs/git/syncWithGit.rb").toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);

		StringBuffer output = new StringBuffer();
		// With null branches the listing runs the sync script and collects its ITEM lines into the
		// list and its output into the buffer.
		List<String> items = new GitRepository(SEED.getPath(), "user", "password").getSyncList(null, null, output);
		// Sorted, only the four item folders (themes/blue.css is there once the other test has run)
		items.remove("themes/blue.css");
		assertEquals(Arrays.asList("navpoints/main.xml", "pageData/home.xml", "widgets/menu/conf.xml"), items);
		// README is printed by the script as an item but is not kept in the list.
		assertTrue(output.toString(), output.toString().contains("ITEM README\n"));

		// Runs GitRepository's main in its own run with the script and directory given as system
		// properties.
		ProgramRun run = ProgramRun.run(GitRepository.class.getName(), "-Dgit.syncScript=" + script.getPath(),
				"-Dgit.directory=" + SEED.getPath());
		assertEquals(run.toString(), 0, run.status);
		assertTrue(run.toString(), run.output.startsWith("Creating Process...\nITEM README\n"));
		assertTrue(run.toString(), run.output.contains("ITEM widgets/menu/conf.xml\nEND-OF-DATA\n"));
	}

	@Test(timeout = 60000)
	public void scriptsWritingMoreThanAPipeHoldsToBothStreamsDoNotHang() throws Exception
	{
		Assume.assumeTrue("ruby is not installed", new File("/usr/bin/ruby").exists());
		// 200 KB on stderr before the list and 200 KB on stdout after it, for the list, promote and push
		for (String name : new String[] { "promoteWebdesign.rb", "syncWithGit.rb" }) {
			// Both scripts write 200000 characters to standard error before the list and 200000 to
			// standard output after it, so a reader that drained only one stream would stall.
			write(new File("target/test-site/bin", name),
					"$stderr.puts 'e' * 200000\nputs 'ITEM widgets/a', 'END-OF-DATA'\nputs 'o' * 200000\n");
		}
		GitRepository repo = new GitRepository(SEED.getPath(), "user", "password");
		StringBuffer output = new StringBuffer();
		assertEquals(Arrays.asList("widgets/a"), repo.getSyncList("dev", "live", output));
		// With the same script sync must still run to the end and return 0.
		assertEquals(0, repo.sync("dev", "live", null, null, null, null, output));
		// Each of the two runs appends both streams whole: 200000 e's and a newline plus 200000
		// o's and a newline is 400002, the list lines add 15 + 12 = 27, so the buffer holds 2 ×
		// 400029 = 800058 characters.
		assertEquals(2 * (400002 + "ITEM widgets/a\nEND-OF-DATA\n".length()), output.length());
		assertTrue(repo.pushZZ());
	}
}
