/*
 * Opens read and execute access through the Windows ACLs to the Users group for an app-data
 * directory placed outside the user home. The Users group first gets inherited full access on the
 * app-data directory. Then each ancestor that lacks the group's read access is given inherited
 * read and execute rights. Both steps go through `icacls`. Whenever the step returns, it returns
 * true.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class ChangeWindowsACL extends ProcessHelper {

	/**
	 * The leading "*" tells icacls to take a SID instead of an account name, and this SID is the
	 * group logged as "Users".
	 */
	private static final String SID_USERS = "*S-1-5-32-545";
	private static final int DEFAULT_TIMEOUT = 90;
	protected FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File dir) {
			return dir.isDirectory();
		}
	};

	@Override
	public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		String home = idata.getVariable("USER_HOME");
		String appDataPath = idata.getVariable("APPDATA_PATH");
		File homeDir = new File(home);
		File appDataDir = new File(appDataPath);

		// This is a case-insensitive prefix test, and app data inside the home directory returns
		// before anything is logged or changed.
		if (appDataDir.getAbsolutePath().toLowerCase().startsWith(homeDir.getAbsolutePath().toLowerCase())) {
			return true;
		}

		log("");
		log(60, "+" + this.repeat('-', 120));
		log("|   Set ACLs for Users in %1$s", appDataPath);
		log(60, "+" + this.repeat('-', 120));

		// Parents are handled only when the subfolder grant succeeded, and the combined result
		// only decides whether "done" is logged.
		if (setUserFullAccessForSubFolders(appDataDir) && setUserReadAccessForParents(appDataDir.getParentFile())) {
			log("... done");
		}
		return true;
	}

	private File getFirstDirWithOutUserReadAccess(final File dir) throws InterruptedException, IOException, RuntimeException {
		return getFirstDirWithOutUserReadAccess(dir, null);
	}

	/**
	 * Climbs while directories lack access and returns the highest one in that unbroken run, or
	 * null when `dir` itself has access. For example, if C:\a has access but C:\a\b and C:\a\b\c
	 * do not, starting at c returns C:\a\b.
	 */
	private File getFirstDirWithOutUserReadAccess(final File dir, final File subdir) throws InterruptedException, IOException, RuntimeException {
		if (dir == null) {
			return subdir;
		}

		if (hasUserReadAccess(dir)) {
			return subdir;
		} else {
			return getFirstDirWithOutUserReadAccess(dir.getParentFile(), dir);
		}
	}

	/**
	 * Grants from the top of the run downward and re-checks from `dir` after each grant. It
	 * finishes when `dir` has access, and it returns false as soon as one grant fails.
	 */
	private boolean setUserReadAccessForParents(final File dir) throws InterruptedException, IOException, RuntimeException {
		File parentDir = getFirstDirWithOutUserReadAccess(dir);

		if (parentDir == null) {
			return true;
		}

		if (setACL("(OI)(CI)(RX)", parentDir)) {
			log("... set read access for \"Users\" in %1$s", parentDir);
			return setUserReadAccessForParents(dir);
		}

		return false;
	}

	private boolean setUserFullAccessForSubFolders(final File dir) throws InterruptedException, IOException, RuntimeException {
		if (setACL("(OI)(CI)F", dir)) {
			log("... set full access for \"Users\" in %1$s", dir);
			return true;
		}
		return false;
	}

	private boolean hasUserReadAccess(final File dir) throws InterruptedException, IOException, RuntimeException {
		ProcessResult pr = this.exec(new String[] { "icacls", "\"" + dir.getAbsolutePath() + "\"", "/findsid", SID_USERS });

		if (pr.exitValue != 0) {
			throw new IOException("Error with icacls /findsid: " + pr.stderr);
		}

		// Access is judged by whether the `/findsid` listing mentions the absolute path, and a
		// nonzero exit raises IOException.
		return pr.stdout.contains(dir.getAbsolutePath());
	}

	private boolean setACL(final String acl, final File dir) throws IOException, RuntimeException {
		return setACL(acl, dir, DEFAULT_TIMEOUT);
	}

	private boolean setACL(final String acl, final File dir, final int timeout) throws IOException, RuntimeException {
		try {
			ProcessResult pr = this.exec(timeout, new String[] { "icacls", "\"" + dir.getAbsolutePath() + "\"", "/L", "/grant", SID_USERS + ":" + acl });

			if (pr.exitValue != 0) {
				// Logs stderr, or stdout when stderr is blank.
				log(pr.stderr.trim().length() > 0 ? pr.stderr : pr.stdout);
				return false;
			}

			return true;
		} catch (InterruptedException e) {
			// retry once with a longer timeout
			if (timeout == DEFAULT_TIMEOUT) {
				// An InterruptedException at the default timeout of 90 triggers one retry at 120.
				// A second interruption is logged and yields false.
				return setACL(acl, dir, 120);
			}

			log(e);
		}

		return false;

	}

}
