package com.elrivan.MkII.VM;

/**
 * Runtime exception that stores an integer exit code in a static field
 */

public class ExitException extends RuntimeException {

	/**
	 * Static, so the most recently constructed instance sets the code, and it can be read without
	 * the exception object.
	 */
	public static int exitCode;

	ExitException(int _exitCode) {
		exitCode = _exitCode;
	}

}
