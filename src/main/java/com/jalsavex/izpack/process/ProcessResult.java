/*
 * Exit code and captured output of one exec() call.
 */
package com.jalsavex.izpack.process;

public class ProcessResult {

	public int exitValue = 0;
	public String stdout = "";
	public String stderr = "";

}
