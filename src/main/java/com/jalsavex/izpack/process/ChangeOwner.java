/*
 * Gives the installing user ownership of the application's data and install directories. It also
 * makes the web custom tree writable for everyone. Paths come from installer variables and
 * attributes. The target user gets its primary group appended when `id` reports one, and `chown`
 * then runs on the app-data subdirectories, the app-data directory, the install tree and the
 * intermediate parents under the home directory. Each `chown` step runs only while the previous
 * result succeeded. A failure is logged rather than propagated.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;

public class ChangeOwner extends ProcessHelper {

	@Override
	public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		String home = idata.getVariable("USER_HOME");
		String user = idata.getVariable("USER_NAME");
		String system_user = System.getProperty("user.name");
		String appDataPath = idata.getVariable("APPDATA_PATH");
		String installPath = idata.getInstallPath();
		File appDataPathParent = new File(appDataPath).getParentFile();
		File installPathParent = new File(installPath).getParentFile();
		File webPath = new File(idata.getInstallPath(), "web");
		File webCustomPath = new File(webPath, "custom");
		File webCustomFile = new File(webCustomPath, "custom.inc.php");
		File configDir = new File(appDataPath, "config");
		File logDir = new File(appDataPath, "logs");
		File sslDir = new File(appDataPath, "ssl");
		File varLogDir = new File(idata.getVariable("LOGDIR_PATH"));
		File mailDir = new File(appDataPath, "mail");
		File schedulerHomeDir = new File(appDataPath, "scheduler_home");
		File jobsDir = new File(appDataPath, "jobs");
		File filesDir = new File(appDataPath, "files");
		File jadeWarDir = new File(appDataPath, "jade_history_viewer");
		Object noUserPathPanelObj = idata.getAttribute("NoUserPathPanelVariable");
		boolean noUserPathPanelVar = false;
		File[] appDataSubDirs = { configDir, logDir, mailDir, jobsDir, sslDir, schedulerHomeDir, varLogDir, filesDir, jadeWarDir };
		// These attributes may be absent. Further down, a null value falls back to the user home
		// as the limit for the parent walk.
		String firstExistParentOfInstallPath = (String) idata.getAttribute("firstExistParentOfInstallPath");
		String firstExistParentOfAppDataPath = (String) idata.getAttribute("firstExistParentOfAppDataPath");

		// retrieve the NoUserPathPanelVariable
		if (noUserPathPanelObj != null) {
			try {
				// An attribute that is not a Boolean throws ClassCastException here, which is
				// swallowed, so the flag stays false.
				noUserPathPanelVar = ((Boolean) noUserPathPanelObj).booleanValue();
			} catch (Exception e) {
			}
		}

		// make the web custom directories and file writable for everyone
		if (webPath.exists() && webPath.setWritable(true, false)) {
			if (webCustomPath.exists() && webCustomPath.setWritable(true, false)) {
				if (webCustomFile.exists()) {
					webCustomFile.setWritable(true, false);
				}
			}
		}

		log("");
		log(60, "+" + this.repeat('-', 120));
		log("|   Change owner in %1$s to %2$s", appDataPath, user);
		log(60, "+" + this.repeat('-', 120));

		// Nothing is changed when the target user is root or is already the account running the
		// installer.
		if (!user.equals("root") && !system_user.equals(user)) {
			try {
				ProcessResult pr = new ProcessResult();

				try {
					pr = this.exec(new String[] { "id", user });
					if (pr.exitValue == 0 && pr.stdout.trim().length() > 0) {
						// Extracts the group name in parentheses after gid, e.g. "uid=1001(u)
						// gid=1001(staff) groups=..." yields "staff".
						String group = pr.stdout.trim().replaceFirst("^.*gid=[0-9]+\\(([^)]+)\\).*$", "$1");
						log("... the user group of \"%1$s\" is \"%2$s\".", user, group);
						// With "user:group", chown sets owner and group together, and if `id`
						// fails the plain user name is kept.
						user += ":" + group;
					} else {
						throw new Exception(pr.stderr);
					}
				} catch (Exception e) {
					log("... the user group of \"%1$s\" couldn't find out.", user);
					log(e);
				}

				int exitValue = 0;

				// When the flag is false, subdirectories are chowned recursively until the first
				// failure. When it is true, no chown is done here and only the two log directories
				// are opened for writing by everyone.
				if (noUserPathPanelVar == false) {
					for (File subDir : appDataSubDirs) {
						if (subDir.exists() && exitValue == 0) {
							pr = this.exec(120L, new String[] { "chown", "-R", "-f", user, subDir.getAbsolutePath() });
							exitValue = pr.exitValue;
						}
					}
				} else {
					if (logDir.exists()) {
						logDir.setWritable(true, false);
					}
					if (varLogDir.exists()) {
						varLogDir.setWritable(true, false);
					}
				}

				// This is a plain string-prefix test, so only paths textually under the home
				// directory get their own and their parents' ownership changed.
				if (appDataPath.startsWith(home)) {
					if (pr.exitValue == 0) {
						pr = this.exec(new String[] { "chown", "-f", user, appDataPath });
					}

					if (firstExistParentOfAppDataPath == null) {
						firstExistParentOfAppDataPath = home;
					}

					// Walks upward from the parent, chowning each directory until it reaches the
					// first pre-existing parent or leaves its subtree. For example, with app data
					// at /home/u/a/b/data and limit /home/u/a, only /home/u/a/b is changed.
					while (pr.exitValue == 0 && !appDataPathParent.getAbsolutePath().equals(firstExistParentOfAppDataPath) && appDataPathParent.getAbsolutePath().startsWith(firstExistParentOfAppDataPath)) {
						pr = this.exec(new String[] { "chown", "-f", user, appDataPathParent.getAbsolutePath() });
						appDataPathParent = appDataPathParent.getParentFile();
					}
				}

				if (installPath.startsWith(home)) {
					if (pr.exitValue == 0) {
						pr = this.exec(120L, new String[] { "chown", "-R", "-f", user, installPath });
					}

					if (firstExistParentOfInstallPath == null) {
						firstExistParentOfInstallPath = home;
					}

					while (pr.exitValue == 0 && !installPathParent.getAbsolutePath().equals(firstExistParentOfInstallPath) && installPathParent.getAbsolutePath().startsWith(firstExistParentOfInstallPath)) {
						pr = this.exec(new String[] { "chown", "-f", user, installPathParent.getAbsolutePath() });
						installPathParent = installPathParent.getParentFile();
					}
				}

				// `pr` holds the last command run, so its stderr is what gets logged as the error.
				if (pr.exitValue == 0) {
					log("... done");
				} else {
					throw new Exception(pr.stderr);
				}
			} catch (Exception e) {
				log("... error occurred:");
				log(e);
			}
		} else {
			log("... nothing to do");
		}

		return ok;
	}

}
