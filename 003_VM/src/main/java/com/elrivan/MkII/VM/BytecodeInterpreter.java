/*
 * Runs a stack-based bytecode program held in a byte array, decoding one opcode per loop pass and
 * dispatching on it in a single switch. Values move through int, long and object operand stacks,
 * while slots holds both the call stack (return addresses and saved frame pointers) and the
 * variable cells, each an int[], long[] or String[] addressed globally or relative to framePtr.
 * Jump and call targets are 16-bit big-endian addresses, and constants and strings are read inline
 * from the code. An ExitException is routed once to a trap address set by the program, other
 * exceptions end the run, and opcode 127 passes numbered system calls to the SystemCallHandler
 * chain, which receives the interpreter itself.
 */
package com.elrivan.MkII.VM;

/**
 * This is the bytecode interpreter.
 */
public class BytecodeInterpreter {
    /**
     * Static, so shared by every instance; each 16-bit jump or call operand and each string
     * address indexes into it.
     */
    static byte[] code;
    /**
     * Holds call-stack entries (return addresses and saved frame pointers as Integer) and variable
     * cells alike; a scalar variable is element 0 of a one-element int[], long[] or String[].
     */
    static Object[] slots = new Object[256];
    static int pc = 0;
    /**
     * Address of the next length-prefixed string read by opcodes 38 to 40; -1 means opcode 37 has
     * not set one, and a read then raises exit code 4.
     */
    static int stringAddr = -1;
    /**
     * Target for the next ExitException; -1 means no trap, and it is reset to -1 after each use,
     * so a trap fires once until opcode 41 sets it again.
     */
    static int trapAddr = -1;
    /**
     * Next free index in slots; calls and frame entries are pushed here.
     */
    static int callSp = 0;
    /**
     * Index in slots of local variable 0 of the current frame; the caller's saved framePtr sits
     * just below it at framePtr - 1.
     */
    static int framePtr = 0;
    /**
     * Each operand stack has 256 entries; pushing past the end or popping an empty stack throws
     * ArrayIndexOutOfBoundsException, which ends the run through the generic catch rather than the
     * trap.
     */
    static int[] intStack = new int[256];
    static long[] longStack = new long[256];
    static int[] spareInts = new int[256];
    static Object[] objStack = new Object[256];
    
    /**
     * Each sp is the index of the next free entry, so the top value sits at sp - 1.
     */
    static int intSp = 0,
               longSp = 0,
               spareSp = 0,
               objSp = 0;
    private SystemCallHandler[] handlers;
    
    /**
     * Assigns the static code array, so a later construction replaces the program seen by every
     * instance.
     */
    BytecodeInterpreter(SystemCallHandler[] handlers, byte[] code) {
        this.handlers = handlers;
        this.code = code;
    }
    
    /**
     * Runs from address 0 until a return leaves the outermost frame, an unknown opcode appears or
     * an untrapped error occurs; only pc is reset here, and all other static state keeps its
     * earlier values.
     */
    void execute() {
        boolean run = true;
        byte op = (byte)0xff;
        int retval, a, b, addr, len;
        long l1, l2;
        Object o1, o2;
        String s1, s2;
        int errorNumber = 0;
        
        pc = 0;
        while (run) {
            // addr walks the operands and ends as the address of the next op. pc only advances once
            // the op completes, so diagnostics and traps report the start of the failing op.
            addr = pc;
            try {
                op = code[addr++];
                switch (op) {
                    // Bytecode Ops
                case 1:
                    // Enter frame: saves the caller's framePtr, then points framePtr at the first
                    // of a null local slots, where a is an unsigned byte from 0 to 255. Example:
                    // at callSp 0 with a = 3, slots[0] keeps the old framePtr, framePtr becomes 1
                    // and locals 0 to 2 occupy slots 1 to 3, which matches the slots[b + 1]
                    // addressing of global variables.
                    slots[callSp++] = new Integer(framePtr);
                    framePtr = callSp;     
                    a = code[addr++] & 0xff;
                    while (a-- > 0) {
                        slots[callSp++] = null;
                    }
                    break;
                case 2:
                    // Leave frame: dropping callSp back to framePtr discards the locals, then the
                    // saved framePtr below them is restored and the return address pushed by the
                    // call below that is popped; if callSp reaches 0 first, the outermost frame
                    // has ended and the run stops.
                    callSp = framePtr;
                    framePtr = ((Integer)slots[--callSp]).intValue();
                    if (callSp > 0) {
                        addr = ((Integer)slots[--callSp]).intValue();
                    } else {
                        run = false;
                    }
                    break;
                // Call: pushes the address just past the two operand bytes as the return address,
                // then jumps to the big-endian 16-bit target; opcodes 3 and 11 behave identically.
                case 3:
                case 11:
                    a = code[addr++] & 0xff;
                    b = code[addr++] & 0xff;
                    slots[callSp++] = new Integer(addr);
                    addr = (a << 8) + b;
                    break;
                case 10:    
                    // Java evaluates operands left to right, so the first byte read is the high
                    // byte of the target.
                    addr = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    break;
                case 4:
                    // Opcodes 4 to 9 pop one int and test it against zero (==, !=, <, <=, >, >=),
                    // so they pair with compare opcodes 35, 67 and 83; the value is consumed
                    // whether or not the jump is taken.
                    a = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    if (intStack[--intSp] == 0) addr = a;
                    break;
                case 5:
                    a = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    if (intStack[--intSp] != 0) addr = a;
                    break;
                case 6:
                    a = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    if (intStack[--intSp] < 0) addr = a; 
                    break;
                case 7:
                    a = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    if (intStack[--intSp] <= 0) addr = a;
                    break;
                case 8:
                    a = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    if (intStack[--intSp] > 0) addr = a;
                    break;
                case 9:
                    a = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff); 
                    if (intStack[--intSp] >= 0) addr = a;
                    break;
                case 12:
                    // Return without a frame: pops only a return address, for a call made without
                    // opcode 1; with an empty call stack the run stops.
                    if (callSp > 0) {
                        addr = ((Integer)slots[--callSp]).intValue();                     
                    } else {
                        run = false;
                    }
                    break;
    
                case 16:
                    // Widens the top int onto the long stack; opcode 17 narrows back by keeping
                    // only the low 32 bits.
                    longStack[longSp++] = intStack[--intSp];                
                    break;
                case 17:
                    intStack[intSp++] = (int)longStack[--longSp];                
                    break;
                
                case 18:    
                    // Pushes a 4-byte big-endian immediate; for example, bytes 00 00 01 2C give
                    // 300.
                    a = (code[addr++] & 0xff) << 24 | 
                        (code[addr++] & 0xff) << 16 | 
                        (code[addr++] & 0xff) << 8 | 
                        (code[addr++] & 0xff);
                    intStack[intSp++] = a;                
                    break;
                case 19:    
                    // Each byte is widened to long before shifting, because an int shift by 32 or
                    // more would wrap its shift count.
                    l1 = ((long)(code[addr++] & 0xff)) << 56 | 
                        ((long)(code[addr++] & 0xff)) << 48 | 
                        ((long)(code[addr++] & 0xff)) << 40 | 
                        ((long)(code[addr++] & 0xff)) << 32 | 
                        ((long)(code[addr++] & 0xff)) << 24 | 
                        ((long)(code[addr++] & 0xff)) << 16 | 
                        ((long)(code[addr++] & 0xff)) << 8 | 
                        ((long)(code[addr++] & 0xff));
                    longStack[longSp++] = l1;                
                    break;
                case 20:
                    // Inline string: one length byte (0 to 255), then that many bytes, each
                    // becoming the char with the same code 0 to 255; addr ends past the last byte,
                    // so execution resumes after the string.
                    len = code[addr++] & 0xff;
                    StringBuffer sb = new StringBuffer(len);
                    while (len-- > 0) {
                        sb.append((char)(code[addr++] & 0xff));
                    }
                    objStack[objSp++] = sb.toString();
                    break;
                case 21:
                    // The array length is popped from the int stack, and a negative length throws
                    // NegativeArraySizeException, ending the run. Opcodes 21 to 23 replace the
                    // global in slots[b + 1], and 24 to 26 replace a local of the current frame.
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    slots[b+1] = new int[a];
                    break;
                case 22:
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    slots[b+1] = new long[a];
                    break;
                case 23:
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    slots[b+1] = new String[a];
                    break;
                case 24:
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    slots[framePtr + b] = new int[a];
                    break;
                case 25:
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    slots[framePtr + b] = new long[a];
                    break;
                case 26:
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    slots[framePtr + b] = new String[a];
                    break;
                case 32:    
                    objSp--;
                    break;
                case 33:    
                    // Swaps the two top objects.
                    o1 = objStack[--objSp];
                    o2 = objStack[--objSp];
                    objStack[objSp++] = o1;
                    objStack[objSp++] = o2;
                    break;
                case 34:
                    o1 = objStack[objSp - 1];
                    objStack[objSp++] = o1;
                    break;
                case 35:    
                    // Compares the deeper string with the top one and pushes the raw compareTo
                    // result, which can be any negative or positive int, not only -1 or 1; a null
                    // string throws and ends the run.
                    s1 = (String)objStack[--objSp];
                    s2 = (String)objStack[--objSp];
                    intStack[intSp++] = s2.compareTo(s1);                
                    break;
                case 36:    
                    // Keeps stack order: pushing "ab" then "cd" leaves "abcd"; Java string
                    // concatenation turns a null operand into "null".
                    s1 = (String)objStack[--objSp];
                    s2 = (String)objStack[--objSp];
                    objStack[objSp++] = s2 + s1;
                    break;
                case 37:    
                    // Sets where opcodes 38 to 40 read next: a length byte followed by the
                    // characters, inside code.
                    stringAddr = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff);
                    break;
                case 38:
                case 39:
                case 40:
                    // Reads the string at stringAddr and advances stringAddr past it, so repeated
                    // reads walk consecutive strings; a zero length byte raises exit code 2
                    // without advancing.
                    if (stringAddr != -1) {
                        len = (code[stringAddr] & 0xff);
                        if (len > 0) {
                            stringAddr++;
                            sb = new StringBuffer();
                            while (len-- > 0) {
                                sb.append((char)(code[stringAddr++] & 0xff));
                            }
                            s1 = sb.toString();
                            switch (op) {
                                case 38:
                                    // Surrounding whitespace is trimmed before parsing; text that
                                    // still is not a valid int, such as "12a" or a number beyond
                                    // the int range, raises exit code 3.
                                    s1 = s1.trim();
                                    try {
                                        a = Integer.parseInt(s1);
                                    } catch (NumberFormatException nfe) {
                                        throw new ExitException(3);
                                    }
                                    intStack[intSp++] = a;
                                    break;
                                case 39:
                                    s1 = s1.trim();
                                    try {
                                        // Same rules as opcode 38, with the long range.
                                        l1 = Long.parseLong(s1);
                                    } catch  (NumberFormatException nfe) {
                                        throw new ExitException(3);
                                    }
                                    longStack[longSp++] = l1;
                                    break;
                                case 40:
                                    objStack[objSp++] = s1;
                                    break;
                            }
                        } else {
                            throw new ExitException(2);
                        }
                    } else {
                        throw new ExitException(4);
                    }
                    break;
                case 41:
                    // Arms the trap: the next ExitException jumps to this 16-bit address instead
                    // of stopping the run.
                    trapAddr = (code[addr++] & 0xff) << 8 | (code[addr++] & 0xff);
                    break;
                case 42:
                    // Pushes the exit code recorded by the last trap, or 0 if no trap has fired
                    // during this execute call.
                    intStack[intSp++] = errorNumber;
                    break;
                    
                case 64:
                    intSp--;
                    break;
                case 65:
                    // Swaps the two top ints.
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = a;
                    intStack[intSp++] = b;
                    break;
                case 66:
                    a = intStack[intSp - 1];
                    intStack[intSp++] = a;
                    break;
                case 67:
                    // Pushes -1, 0 or 1 as the deeper value is less than, equal to or greater than
                    // the top one; for example, pushing 3 then 5 gives -1. Unlike b - a, this
                    // comparison cannot overflow.
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    if (b < a) {
                        intStack[intSp++] = -1;
                    } else {
                        if (b > a) {
                            intStack[intSp++] = 1;    
                        } else {
                            intStack[intSp++] = 0;    
                        }
                    }
                    break;
                case 68:
                    // Binary ops put the deeper operand on the left: pushing 10 then 3 and running
                    // 69 gives 7; results wrap on overflow as Java int arithmetic does.
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = b + a;
                    break;
                case 69:
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = b - a;
                    break;
                case 70:
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = b * a;
                    break;
                case 71:
                    // Division and remainder by zero raise exit code 1, which a trap can catch;
                    // Integer.MIN_VALUE / -1 wraps to Integer.MIN_VALUE without error.
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    if (a != 0) {
                        intStack[intSp++] = b / a;
                    } else {
                        throw new ExitException(1);
                    }
                    break;
                case 72:
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    if (a != 0) {
                        intStack[intSp++] = b % a;
                    } else {
                        throw new ExitException(1);
                    }
                    break;
                case 73:
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = b & a;
                    break;
                case 74:
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = b | a;
                    break;
                case 75:
                    a = intStack[--intSp];
                    b = intStack[--intSp];
                    intStack[intSp++] = b ^ a;
                    break;
                case 76:
                    a = intStack[--intSp];
                    intStack[intSp++] = -a;
                    break;
    
                // Opcodes: 0x30-0x3f is free
    
                case 80:
                    // Long ops 80 to 92 follow int ops 64 to 76 with the same operand order and
                    // divide-by-zero code 1; compare 83 pushes its -1, 0 or 1 onto the int stack
                    // so the conditional jumps can test it.
                    longSp--;
                    break;
                case 81:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l1;
                    longStack[longSp++] = l2;
                    break;
                case 82:
                    l1 = longStack[longSp - 1];
                    longStack[longSp++] = l1;
                    break;
                case 83:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    if (l2 < l1) {
                        intStack[intSp++] = -1;
                    } else {
                        if (l2 > l1) {
                            intStack[intSp++] = 1;    
                        } else {
                            intStack[intSp++] = 0;    
                        }
                    }
                    break;
                case 84:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l2 + l1;
                    break;
                case 85:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l2 - l1;
                    break;
                case 86:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l2 * l1;
                    break;
                case 87:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    if (l1 != 0) {
                        longStack[longSp++] = l2 / l1;
                    } else {
                        throw new ExitException(1);
                    }
                    break;
                case 88:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    if (l1 != 0) {
                        longStack[longSp++] = l2 % l1;
                    } else {
                        throw new ExitException(1);
                    }
                    break;
                case 89:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l2 & l1;
                    break;
                case 90:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l2 | l1;
                    break;
                case 91:
                    l1 = longStack[--longSp];
                    l2 = longStack[--longSp];
                    longStack[longSp++] = l2 ^ l1;
                    break;
                case 92:
                    l1 = longStack[--longSp];
                    longStack[longSp++] = -l1;
                    break;
    
                case 96:
                    // Loads global b from element 0 of its array; a variable never stored or
                    // allocated is null, and the resulting NullPointerException ends the run.
                    b = code[addr++] & 0xff;
                    retval = ((int[])slots[b + 1])[0];
                    intStack[intSp++] = retval;
                    break;
                case 97:
                    b = code[addr++] & 0xff;
                    retval = ((int[])slots[framePtr + b])[0];
                    intStack[intSp++] = retval;
                    break;
                case 98:
                    b = code[addr++] & 0xff;
                    // Indexed loads pop the index from the int stack; an index outside the array
                    // ends the run with ArrayIndexOutOfBoundsException.
                    a = intStack[--intSp];
                    retval = ((int[])slots[b + 1])[a];
                    intStack[intSp++] = retval;
                    break;
                case 99:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    retval = ((int[])slots[framePtr + b])[a];
                    intStack[intSp++] = retval;
                    break;
                case 100:
                    // Creates a one-element array on first store; if the variable already holds a
                    // larger array from opcode 21, only its element 0 is written.
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    if (slots[b + 1] == null) {
                        slots[b + 1] = new int[1];
                    }
                    ((int[])slots[b + 1])[0] = a;
                    break;
                case 101:
                    a = intStack[--intSp];
                    b = code[addr++] & 0xff;
                    if (slots[framePtr + b] == null) {
                        slots[framePtr + b] = new int[1];
                    }
                    ((int[])slots[framePtr + b])[0] = a;
                    break;
                case 102:
                    b = code[addr++] & 0xff;
                    // The value must be pushed before the index, because the index is popped
                    // first; for example, push 42 then push 3 stores 42 at element 3.
                    a = intStack[--intSp];
                    retval = intStack[--intSp];
                    ((int[])slots[b + 1])[a] = retval;
                    break;
                case 103:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    retval = intStack[--intSp];
                    ((int[])slots[framePtr + b])[a] = retval;
                    break;

                case 104:
                    b = code[addr++] & 0xff;
                    l1 = ((long[])slots[b + 1])[0];
                    longStack[longSp++] = l1;
                    break;
                case 105:
                    b = code[addr++] & 0xff;
                    l1 = ((long[])slots[framePtr + b])[0];
                    longStack[longSp++] = l1;
                    break;
                case 106:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    l1 = ((long[])slots[b + 1])[a];
                    longStack[longSp++] = l1;
                    break;
                case 107:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    l1 = ((long[])slots[framePtr + b])[a];
                    longStack[longSp++] = l1;
                    break;
                case 108:
                    l1 = longStack[--longSp];
                    b = code[addr++] & 0xff;
                    if (slots[b + 1] == null) {
                        slots[b + 1] = new long[1];
                    }
                    ((long[])slots[b + 1])[0] = l1;
                    break;
                case 109:
                    l1 = longStack[--longSp];
                    b = code[addr++] & 0xff;
                    if (slots[framePtr + b] == null) {
                        slots[framePtr + b] = new long[1];
                    }
                    ((long[])slots[framePtr + b])[0] = l1;
                    break;
                case 110:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    // The index comes from the int stack and the value from the long stack.
                    l1 = longStack[--longSp];
                    ((long[])slots[b + 1])[a] = l1;
                    break;
                case 111:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    l1 = longStack[--longSp];
                    ((long[])slots[framePtr + b])[a] = l1;
                    break;
    
                case 112:
                    b = code[addr++] & 0xff;
                    s1 = ((String[])slots[b + 1])[0];
                    objStack[objSp++] = s1;
                    break;
                case 113:
                    b = code[addr++] & 0xff;
                    s1 = ((String[])slots[framePtr + b])[0];
                    objStack[objSp++] = s1;
                    break;
                case 114:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    s1 = ((String[])slots[b + 1])[a];
                    objStack[objSp++] = s1;
                    break;
                case 115:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    s1 = ((String[])slots[framePtr + b])[a];
                    objStack[objSp++] = s1;
                    break;
                case 116:
                    s1 = (String)objStack[--objSp];
                    b = code[addr++] & 0xff;
                    if (slots[b + 1] == null) {
                        slots[b + 1] = new String[1];
                    }
                    ((String[])slots[b + 1])[0] = s1;
                    break;
                case 117:
                    s1 = (String)objStack[--objSp];
                    b = code[addr++] & 0xff;
                    if (slots[framePtr + b] == null) {
                        slots[framePtr + b] = new String[1];
                    }
                    ((String[])slots[framePtr + b])[0] = s1;
                    break;
                case 118:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    // The index comes from the int stack and the value from the object stack.
                    s1 = (String)objStack[--objSp];
                    ((String[])slots[b + 1])[a] = s1;
                    break;
                case 119:
                    b = code[addr++] & 0xff;
                    a = intStack[--intSp];
                    s1 = (String)objStack[--objSp];
                    ((String[])slots[framePtr + b])[a] = s1;
                    break;
        
                case 127:    
                    // The id byte is not masked with 0xff, so ids 128 to 255 reach handlers as
                    // -128 to -1.
                    b = code[addr++];
                    boolean handled = false;
                    // Handlers are tried in array order, and the first to return true ends the
                    // search; an unhandled id is only reported, and execution continues with the
                    // next op.
                    for (int i = 0; i < handlers.length; i++) {
                        handled = handlers[i].handle(this, b);
                        if (handled) {
                            break;
                        }
                    }
                    if (handled == false) {
                        System.out.println("Unsupported System Call: " + b);
                    }
                    break;
                default:
                    // Returns at once without advancing, so pc still points at the bad opcode.
                    System.out.println("> Bad opcode " + op + " at address " + pc);
                    return;
                }
                // Committing addr only after success keeps pc at the start of a failing op for the
                // catch blocks below.
                pc = addr;
            } catch (ExitException ee) {
                if (trapAddr != -1) {
                    // The operand stacks are emptied, but slots, callSp and framePtr stay as they
                    // were, so the handler runs in the frame where the error occurred. Clearing
                    // trapAddr makes the trap one-shot: a second error before opcode 41 re-arms it
                    // stops the run.
                    intSp = longSp = spareSp = objSp = 0;
                    pc = trapAddr;
                    errorNumber = ExitException.exitCode;
                    trapAddr = -1;
                } else {
                    System.out.println("TRAP not set> errorNumber=" + ExitException.exitCode + ", PC=" + pc + ", opcode=" + op);
                    ee.printStackTrace();
                    run = false;
                } 
            } catch (Throwable t) {
                // Any other failure, such as a bad cast, a null variable, an index out of range or
                // a stack overflow, ends the run and never reaches the trap.
                System.out.println("PC=" + pc + ", opcode=" + op);
                t.printStackTrace();
                run = false;
            }
        }
    }
}
