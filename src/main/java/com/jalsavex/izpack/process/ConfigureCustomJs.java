/*
 * Merges a user's existing custom.js into the newly shipped template. Each `_name... = value;`
 * assignment in the template takes the old file's value, and template lines starting with "*" name
 * variables whose old entries are copied in wholesale at the next blank line or at the end.
 * Consumed entries are deleted from a normalized copy of the old content. If anything besides the
 * skip-listed variables is left over, an exception is thrown and the file is not rewritten.
 * Otherwise the merged template overwrites custom.js. The config is looked up under
 * operations_gui, migrating a copy from the older html folder when needed.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigureCustomJs extends ProcessConfigFileHelper {

	@Override
	protected String getConfigDir() {
		return idata.getVariable("APPDATA_PATH");
	}

	@Override
	protected String getConfigFilename() {
		return "custom.js";
	}

	@Override
	protected String getConfigSubDir() {
		String configSubDir = "config" + File.separator + "operations_gui";
		String configOldSubDir = "config" + File.separator + "html";
		File configFile = new File(getConfigDir() + File.separator + configSubDir + File.separator + getConfigFilename());
		File configOldFile = new File(getConfigDir() + File.separator + configOldSubDir + File.separator + getConfigFilename());

		if (configFile.exists()) {
			return configSubDir;
		}

		// A file found only in the old html folder is copied to the new location, and a failed
		// copy is ignored. The new subdirectory is returned in every case.
		if (configOldFile.canRead()) {
			try {
				SOSFile.copyFile(configOldFile, configFile);
			} catch (Exception e) {
			}
		}

		return configSubDir;
	}

	@Override
	protected void process(final File customJs, final File customTmpJs) throws Exception {
		// Base names taken from "*" lines, held until the next blank template line or the end of
		// the file.
		ArrayList<String> userVariables = new ArrayList<String>();
		// Leftover old entries for these names are discarded instead of causing the
		// incomplete-update error.
		ArrayList<String> skipVariables = new ArrayList<String>();

		skipVariables.add("_description_lang");
		skipVariables.add("_update_incl_hot_folders");
		skipVariables.add("_checkbox_states.show_order_jobs_checkbox");
		skipVariables.add("_stdout_link");
		skipVariables.add("_stderr_link");
		skipVariables.add("_extra_items.monitor");
		skipVariables.add("_extra_items.configuration");

		ArrayList<String> setupConstants = new ArrayList<String>();

		String oldContent = removeComments(new BufferedReader(new FileReader(customJs)));
		BufferedReader in = new BufferedReader(new FileReader(customTmpJs));
		StringWriter writer = new StringWriter();
		String str = "";
		String key = "";
		String val = "";
		// `c` serves as a checklist of old entries not yet carried over into the merged output.
		String c = normalize(oldContent);
		Pattern p = getEntryPattern("\\b(_[a-z_]+(?:\\.\\S+|\\s*\\[\\s*'.+?'\\s*\\]|\\s*\\[\\s*\".+?\"\\s*\\])?)");
		Matcher m = null;
		Matcher m2 = null;

		while ((str = in.readLine()) != null) {
			m = p.matcher(str);

			if (m.find()) {
				// The key is cut to its base name, e.g. `_extra_items.foo` becomes `_extra_items`.
				if (str.trim().startsWith("*")) {
					key = m.group(1).replaceFirst("^(_[a-z_]+).*$", "$1");

					if (!userVariables.contains(key)) {
						userVariables.add(key);
					}
				} else {
					m2 = getEntryPattern("\\b" + Pattern.quote(m.group(1))).matcher(c);
					val = m.group(2);

					// Keeps the last old value for this key that differs from the template after
					// normalizing, and the template value stays when the old file has none.
					while (m2.find()) {
						if (!normalizeValue(val).equals(normalizeValue(m2.group(1)))) {
							val = m2.group(1);
						}
					}

					// When the template has an empty _sos_lang and the old value is 'en', the old
					// value is still written, but only logged as unchanged.
					if (m.group(1).equals("_sos_lang") && normalizeValue(val).equals(normalizeValue("'en'")) && normalizeValue(m.group(2)).equals(normalizeValue("''"))) {
						logOnlyToLogFile("... %1$s=%2$s unchanged", m.group(1), val);
					} else if (normalizeValue(val).equals(normalizeValue(m.group(2)))) {
						logOnlyToLogFile("... %1$s=%2$s unchanged", m.group(1), maskPasswordForLog(m.group(1), val));
					} else if (setupConstants.contains(m.group(1))) {
						val = m.group(2);
						log("... %1$s=%2$s updated", m.group(1), maskPasswordForLog(m.group(1), val));
					} else {
						log("... %1$s=%2$s assumed", m.group(1), maskPasswordForLog(m.group(1), val));
					}

					// Replaces only the value span, keeping the rest of the template line intact.
					str = str.substring(0, m.start(2)) + val + str.substring(m.end(2));
					// Deletes every occurrence of this key from the checklist.
					c = m2.replaceAll("");
				}
			}

			// A blank template line flushes the pending user variables, and their old entries with
			// any suffix go in just before it.
			if (str.trim().length() == 0 && userVariables.size() > 0) {
				for (String userVariable : userVariables) {
					m2 = getEntryPattern("\\b(" + userVariable + "(?:\\.\\S+|\\s*\\[\\s*'.+?'\\s*\\]|\\s*\\[\\s*\".+?\"\\s*\\])?)").matcher(oldContent);

					while (m2.find()) {
						log("... %1$s=%2$s assumed", m2.group(1), maskPasswordForLog(m2.group(1), m2.group(2)));
						writer.append(m2.group(0) + newline);
					}

					c = getEntryPattern("\\b" + userVariable + "(?:\\.[^=]+)?").matcher(c).replaceAll("");
				}

				userVariables.clear();
			}
			writer.append(str + newline);
		}
		in.close();

		// Pending user variables still unflushed at end of file are appended after the last
		// template line.
		if (userVariables.size() > 0) {
			for (String userVariable : userVariables) {
				m2 = getEntryPattern("\\b(" + userVariable + "(?:\\.\\S+|\\s*\\[\\s*'.+?'\\s*\\]|\\s*\\[\\s*\".+?\"\\s*\\])?)").matcher(oldContent);
				while (m2.find()) {
					log("... %1$s=%2$s assumed", m2.group(1), maskPasswordForLog(m2.group(1), m2.group(2)));
					writer.append(m2.group(0) + newline);
				}

				c = getEntryPattern("\\b" + userVariable + "(?:\\.[^=]+)?").matcher(c).replaceAll("");
			}

			userVariables.clear();
		}

		for (String skipVariable : skipVariables) {
			m2 = getEntryPattern("\\b" + Pattern.quote(skipVariable)).matcher(c);
			c = m2.replaceAll("");
		}

		// Strips the indentation of each line so the error message lists the leftovers compactly.
		c = c.replaceAll("(?<=\\r*\\n)\\s*", "").trim();

		if (c.replaceAll("\\s", "").length() > 0) {
			throw new Exception(String.format("Your %1$s could not be completely updated: \n%2$s", getConfigFilename(), c));
		}

		BufferedWriter out = new BufferedWriter(new FileWriter(customJs));
		out.write(writer.toString());
		out.close();
	}

	private String normalize(final String str) {
		// Rewrites dotted and bracketed keys into one dotted form, e.g. `_x['y'] = 1;` becomes
		// `_x.y=1;`.
		return getEntryPattern("(\\b_[a-z_]+)(?:\\.(\\S+)|\\s*\\[\\s*'(.+?)'\\s*\\]|\\s*\\[\\s*\"(.+?)\"\\s*\\])").matcher(str).replaceAll("$1.$2$3$4=$5;");
	}

	private Pattern getEntryPattern(final String regex) {
		// Appends the value as the next group. With DOTALL the value may span lines and ends at
		// the first ";".
		return Pattern.compile(regex + "\\s*=\\s*(.+?);", Pattern.MULTILINE | Pattern.DOTALL);
	}

}
