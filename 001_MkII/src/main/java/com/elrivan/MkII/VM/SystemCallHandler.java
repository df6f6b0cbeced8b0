/*
 * Hook for numbered system calls: the VM's 0x7F opcode asks each handler in turn and stops at the
 * first that returns true.
 */
package com.elrivan.MkII.VM;

public interface SystemCallHandler {
	public boolean handleSystemCall(VirtualMachine vm, int systemCallNumber);
}
