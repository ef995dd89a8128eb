/*
 * Runs the install jobs the way the installer's process step does: variables are set on the
 * AutomatedInstallData instance, then run(handler, args) is called. Each test then checks the
 * files written and the text logged to the handler. Every test works in a fresh temporary folder
 * that APPDATA_PATH points to. The owner and ACL tests act on real file owners and ACLs.
 */
package com.jalsavex.izpack.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the jobs as the ProcessPanel runs them: the installer's variables set, then run(handler, args)
public class ProcessJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StringBuilder output = new StringBuilder();
	/**
	 * A proxy stands in for the UI handler. Each logOutput call appends its first argument plus a
	 * newline to output; every other call does nothing and returns null.
	 */
	private final AbstractUIProcessHandler handler = (AbstractUIProcessHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AbstractUIProcessHandler.class }, (proxy, method, args) -> {
				if (method.getName().equals("logOutput")) {
					output.append(args[0]).append('\n');
				}
				return null;
			});
	private AutomatedInstallData idata;
	private File data;

	@Before
	public void setUp() throws Exception {
		// Reuses the instance getInstance() returns, which is the one the jobs read; a new one is
		// made only when none exists yet.
		idata = AutomatedInstallData.getInstance() != null ? AutomatedInstallData.getInstance() : new AutomatedInstallData();
		data = tmp.newFolder("data");
		idata.setVariable("APPDATA_PATH", data.getPath());
	}

	/**
	 * Writes text under data, creating missing parent folders.
	 */
	private File write(final String path, final String text) throws Exception {
		File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private String read(final String path) throws Exception {
		return new String(Files.readAllBytes(new File(data, path).toPath()));
	}

	@Test
	public void configureCustomJsMergesTheUserSettings() throws Exception {
		write("config/operations_gui/custom.js", "_sos_lang = 'de'; // mine\n_url = 'http://host/x';\n_db_password = \"secret\";\n_links = { 'a': 'b' };\n");
		// The shipped template; its block comment names _links, which the user file sets.
		write("config/operations_gui/custom.js.tmp", "/*\n * _links = {};\n */\n\n_sos_lang = 'en';\n_url = '';\n_db_password = '';\n_refresh = 60;\n");
		assertTrue(new ConfigureCustomJs().run(handler, new String[0]));
		// Expected: the template's layout filled with the user's values. The user's _links entry
		// sits after the block comment, "// mine" is dropped, _refresh is kept from the template,
		// and the user's double quotes are left as they were.
		assertEquals("/*\n * _links = {};\n */\n_links = { 'a': 'b' };\n\n_sos_lang = 'de';\n_url = 'http://host/x';\n_db_password = \"secret\";\n_refresh = 60;\n",
				read("config/operations_gui/custom.js"));
		assertFalse(new File(data, "config/operations_gui/custom.js.tmp").exists());
		// The password value must never reach the logged output.
		assertTrue(output.toString(), output.toString().endsWith("... done\n") && !output.toString().contains("secret"));
	}

	@Test
	public void configureCustomJsKeepsTheUserFileWhenAnEntryIsUnknown() throws Exception {
		// _gone has no counterpart in the template.
		String user = "_sos_lang = 'de';\n_gone = 1;\n";
		write("config/operations_gui/custom.js", user);
		File newFile = write("config/operations_gui/custom.js.tmp", "_sos_lang = 'en';\n");
		new ConfigureCustomJs().run(handler, new String[0]);
		assertTrue(output.toString(), output.toString().contains("could not be completely updated"));
		// On such a mismatch the user file stays as it was and the .tmp is kept.
		assertEquals(user, read("config/operations_gui/custom.js"));
		assertTrue(newFile.exists());
	}

	@Test
	public void configureCustomJsTakesTheOldPlaceOrTheNewFile() throws Exception {
		// Only the old config/html location holds a user file; its value ends up in the new
		// operations_gui file.
		write("config/html/custom.js", "_sos_lang = 'de';\n");
		write("config/operations_gui/custom.js.tmp", "_sos_lang = 'en';\n_refresh = 60;\n");
		new ConfigureCustomJs().run(handler, new String[0]);
		assertEquals("_sos_lang = 'de';\n_refresh = 60;\n", read("config/operations_gui/custom.js"));

		// With no user file anywhere, the .tmp is taken as it is.
		data = tmp.newFolder("fresh");
		idata.setVariable("APPDATA_PATH", data.getPath());
		write("config/operations_gui/custom.js.tmp", "_sos_lang = 'en';\n");
		new ConfigureCustomJs().run(handler, new String[0]);
		assertEquals("_sos_lang = 'en';\n", read("config/operations_gui/custom.js"));
	}

	@Test
	public void changeOwnerHandsTheDataToTheUser() throws Exception {
		// Two folder chains under one home: a/data for data and b/app for the install.
		File home = tmp.getRoot();
		File appData = new File(home, "a/data");
		File install = new File(home, "b/app");
		new File(appData, "config").mkdirs();
		new File(appData, "logs").mkdirs();
		new File(install, "web/custom").mkdirs();
		new File(install, "web/custom/custom.inc.php").createNewFile();
		idata.setVariable("USER_HOME", home.getPath());
		idata.setVariable("USER_NAME", "nobody");
		idata.setVariable("APPDATA_PATH", appData.getPath());
		idata.setVariable("LOGDIR_PATH", new File(appData, "logs").getPath());
		idata.setInstallPath(install.getPath());
		assertTrue(new ChangeOwner().run(handler, new String[0]));
		// Expects every folder from just below the home down to the data folders, plus
		// custom.inc.php, to belong to the user.
		for (String path : new String[] { "a", "a/data", "a/data/config", "a/data/logs", "b", "b/app", "b/app/web/custom/custom.inc.php" }) {
			assertEquals(path, "nobody", Files.getOwner(new File(home, path).toPath()).getName());
		}
		assertTrue(Files.getPosixFilePermissions(new File(install, "web/custom").toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		// With root as the user, the job only logs that there is nothing to do.
		idata.setVariable("USER_NAME", "root");
		new ChangeOwner().run(handler, new String[0]);
		assertTrue(output.toString(), output.toString().endsWith("... nothing to do\n"));
	}

	private String usersAcl(final File dir) throws Exception {
		// getfacl -p keeps absolute paths and -c drops the header. Returns the three permission
		// letters of the group:users entry, or "" when there is none.
		Matcher m = Pattern.compile("(?m)^group:users:(...)").matcher(new ChangeOwner().exec(new String[] { "getfacl", "-pc", dir.getPath() }).stdout);
		return m.find() ? m.group(1) : "";
	}

	@Test
	public void changeWindowsAclOpensTheDataFolderToUsers() throws Exception {
		File parent = tmp.newFolder("parent");
		File appData = new File(parent, "data");
		new File(appData, "sub").mkdirs();
		// The parent starts closed to everyone but its owner. Users are expected to get r-x on it
		// and rwx on the data folder and below.
		Files.setPosixFilePermissions(parent.toPath(), PosixFilePermissions.fromString("rwx------"));
		File homeData = tmp.newFolder("home", "data");
		idata.setVariable("USER_HOME", homeData.getParent());
		idata.setVariable("APPDATA_PATH", appData.getPath());
		assertTrue(new ChangeWindowsACL().run(handler, new String[0]));
		assertTrue(output.toString(), output.toString().endsWith("... done\n"));
		assertEquals("rwx", usersAcl(appData));
		assertEquals("rwx", usersAcl(new File(appData, "sub")));
		assertEquals("r-x", usersAcl(parent));

		// A data folder under USER_HOME is expected to get no users entry.
		idata.setVariable("APPDATA_PATH", homeData.getPath());
		new ChangeWindowsACL().run(handler, new String[0]);
		assertEquals("", usersAcl(homeData));

		// a grant that fails without a word on stderr
		idata.setVariable("APPDATA_PATH", appData.getPath());
		output.setLength(0);
		// Fakes a grant that fails with exit code 5 and a message only on stdout; the job must
		// still log that message last.
		new ChangeWindowsACL() {
			@Override
			protected ProcessResult exec(final long timeout, final String[] command) throws IOException, InterruptedException {
				ProcessResult pr = super.exec(timeout, command);
				if (command[3].equals("/grant")) {
					pr.exitValue = 5;
					pr.stdout = "Failed processing 1 files";
				}
				return pr;
			}
		}.run(handler, new String[0]);
		assertTrue(output.toString(), output.toString().endsWith("Failed processing 1 files\n"));
	}

	@Test(expected = InterruptedException.class)
	public void execStopsTheProcessPastTheTimeout() throws Exception {
		// sleep 10 with a 1 s limit must end in InterruptedException.
		new ChangeOwner().exec(1L, new String[] { "sleep", "10" });
	}

}
