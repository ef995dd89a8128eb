/*
 * Copies a file, first creating the target's missing parent folders and overwriting any existing
 * target.
 */
package com.jalsavex.izpack.process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SOSFile {

	public static void copyFile(final File source, final File target) throws IOException {
		target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

}
