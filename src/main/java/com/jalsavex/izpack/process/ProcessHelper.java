/*
 * Base for install jobs: it logs both to the installer's UI handler and to the debug log, and it
 * runs external commands. A subclass's run() must set handler before any log call, since every UI
 * log goes through it.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public abstract class ProcessHelper {

	protected AutomatedInstallData idata;
	protected AbstractUIProcessHandler handler;
	protected boolean ok;

	public abstract boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception;

	protected void log(final String text) {
		handler.logOutput(text, false);
		Debug.log(text);
	}

	protected void log(final String format, final Object... args) {
		log(String.format(format, args));
	}

	protected void log(final int maxLength, final String format, final Object... args) {
		String text = String.format(format, args);
		// Cuts the formatted text to at most maxLength characters; shorter text is logged whole.
		log(text.substring(0, Math.min(maxLength, text.length())));
	}

	protected void log(final Exception e) {
		// The UI gets only the message, or toString() when the message is null; the stack trace
		// goes only to the debug log.
		handler.logOutput(e.getMessage() != null ? e.getMessage() : e.toString(), false);
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		Debug.log(stackTrace.toString());
	}

	protected void logOnlyToLogFile(final String format, final Object... args) {
		Debug.log(String.format(format, args));
	}

	protected String repeat(final char c, final int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	protected ProcessResult exec(final String[] command) throws IOException, InterruptedException {
		return exec(0L, command);
	}

	// timeout in seconds, 0 waits for the end
	protected ProcessResult exec(final long timeout, final String[] command) throws IOException, InterruptedException {
		ProcessResult pr = new ProcessResult();
		// Output goes to temp files rather than pipes, so the child cannot stall on a full pipe
		// buffer. Both files are removed in finally, even on a timeout.
		File stdout = File.createTempFile("exec", ".out");
		File stderr = File.createTempFile("exec", ".err");

		try {
			Process process = new ProcessBuilder(command).redirectOutput(stdout).redirectError(stderr).start();

			// waitFor(timeout) returns false while the process still runs; the process is then
			// destroyed and the timeout is reported as an InterruptedException.
			if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS)) {
				process.destroy();
				throw new InterruptedException(String.format("%1$s timed out after %2$s s", command[0], timeout));
			}
			pr.exitValue = process.waitFor();
			pr.stdout = new String(Files.readAllBytes(stdout.toPath()));
			pr.stderr = new String(Files.readAllBytes(stderr.toPath()));
		} finally {
			stdout.delete();
			stderr.delete();
		}
		return pr;
	}

}
