/*
 * Called for opcode 127; returning true ends the handler search.
 */
package com.elrivan.MkII.VM;

interface SystemCallHandler {
    public boolean handle(BytecodeInterpreter interpreter, int callId);
}
