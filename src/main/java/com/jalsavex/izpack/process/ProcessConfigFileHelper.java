/*
 * Brings one config file up to date from a shipped copy that lies beside it with a .tmp suffix.
 * run() builds the path from the three abstract getters, and what it does depends on which files
 * exist. With no .tmp there is nothing to do. An existing config is merged by the subclass's
 * process() and the .tmp is then deleted. A missing config just gets the .tmp moved into its
 * place.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public abstract class ProcessConfigFileHelper extends ProcessHelper {

	protected String newline = System.getProperty("line.separator");

	protected abstract String getConfigDir();

	protected abstract String getConfigSubDir();

	protected abstract String getConfigFilename();

	protected abstract void process(File configFile, File newFile) throws Exception;

	@Override
	public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		String configSubDir = getConfigSubDir();
		File configFile = new File(getConfigDir() + File.separator + configSubDir + File.separator + getConfigFilename());
		File newFile = new File(configFile.getPath() + ".tmp");

		log("");
		// The 121-character rule is cut to 60 characters by log.
		log(60, "+" + this.repeat('-', 120));
		log("|   Update %1$s", configFile.getPath());
		log(60, "+" + this.repeat('-', 120));

		if (!newFile.exists()) {
			log("... nothing to do");
			return ok;
		}

		try {
			if (configFile.exists()) {
				process(configFile, newFile);
				// This is skipped when process() throws, so the .tmp stays in place for another
				// run.
				newFile.delete();
			} else {
				Files.move(newFile.toPath(), configFile.toPath());
			}
			log("... done");
		} catch (Exception e) {
			log("... error occurred:");
			log(e);
		}
		return ok;
	}

	protected String removeComments(final BufferedReader in) throws IOException {
		StringBuilder content = new StringBuilder();
		String str = "";

		while ((str = in.readLine()) != null) {
			content.append(str + newline);
		}
		in.close();
		return content.toString().replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)(^|;)[ \\t]*//.*$", "$1");
	}

	protected String normalizeValue(final String value) {
		// For example, "{ 'a': "b" }" becomes "{'a':'b'}", so entries can be compared regardless
		// of spacing or quote style.
		return value.replaceAll("\\s", "").replace('"', '\'');
	}

	protected String maskPasswordForLog(final String name, final String value) {
		return name.toLowerCase().contains("password") ? "********" : value;
	}

}
