/*
 * Lets plug-ins serve numbered system calls, popping and pushing the interpreter's stacks.
 */
package com.elrivan.MkII.VM;

public interface SysCallHandler {
	/**
	 * True if this handler served the call; false otherwise.
	 */
	public boolean handle(Interpreter interpreter, int callId);
}
