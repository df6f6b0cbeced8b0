/*
 * Interprets bytecode in a single fetch-decode loop in run(), using three typed operand stacks
 * (int, long, string) and an Object heap that holds globals, call frames and return addresses.
 * Operands follow each opcode byte in big-endian order, and jump targets are absolute 16-bit
 * offsets into the same array. Scalars are stored as one-element arrays, so scalar and array
 * opcodes share slots. Numbered system calls go to the constructor's handlers, which get the VM
 * itself and work on its public stacks. A VMException jumps to a one-shot trap address when one is
 * armed; otherwise it, or any other runtime failure, ends run() with an exception.
 */
package com.elrivan.MkII.VM;

public class VirtualMachine {

	/**
	 * Program bytes: opcodes, their inline operands and the length-prefixed string data that
	 * 0x2D–0x2F read through stringAddr all live in this one array.
	 */
	private byte[] code;
	
	/**
	 * 256 slots shared by globals (global n is slot 1+n), frames built by 0x01 (saved bp followed
	 * by the locals) and return addresses pushed by GOSUB. All of them use the single pointer
	 * heapSp, which is local to run(). An index past 255 ends the run as a non-trappable failure.
	 */
	Object[] heap = new Object[256];
	
	/**
	 * Each stack holds 256 entries and its pointer names the next free slot. Overflow or underflow
	 * raises ArrayIndexOutOfBoundsException, which run() turns into VMException(0). The stacks and
	 * their pointers are public so that system call handlers can pop arguments and push results.
	 */
	public int[] intStack = new int[256];
	public long[] longStack = new long[256];
	public int[] auxStack = new int[256];
	/**
	 * Declared as Object[], but the opcodes here only ever push String values, or null read from
	 * an unset String array element, and they cast entries back to String.
	 */
	public Object[] stringStack = new Object[256];
	
	/**
	 * These pointers are fields, so they survive from one run() call to the next. They are reset
	 * only by the constructor and by a trapped error.
	 */
	public int intSp;
	public int longSp;
	/**
	 * Cleared by the constructor and when a trap fires; the number of a trapped error is kept in
	 * run()'s local errNo instead.
	 */
	public int errorCode;
	public int stringSp;

	//
	// System call handlers
	//
	private SystemCallHandler[] syscallHandlers;
	
	
	/**
	 * The handler array must be non-null, because 0x7F reads its length; handlers are asked in
	 * array order. The code array is stored as given.
	 */
	public VirtualMachine(SystemCallHandler[] syscallHandlers, byte[] code) {
		this.syscallHandlers = syscallHandlers;
		this.code = code;
		
		intSp = 0; // points to the next free element
		longSp = 0; // points to the next free element
		errorCode = 0;
		stringSp = 0; // points to the next free element
	}
	
	/**
	 * Loop flag for run(). END, RETURN on an empty heap, an unknown opcode or any uncaught error
	 * clears it.
	 */
	private boolean running;
	
	/**
	 * Execution starts at offset 0. The heap pointer, frame pointer, trap, string address and
	 * error detail are locals that restart at each call. Stack pointers and heap contents are
	 * fields and carry over.
	 */
	public void run() {
		byte[] code = this.code;
		byte opcode;
		// Always points to the next byte to fetch, so while an opcode executes it is already past
		// the opcode byte.
		int pc = 0;
		// Holds the error number of the last trapped VMException for GETERR; it stays 0 until the
		// first trap.
		int errNo = 0;
		int localsNum;
		int arg0, arg1, arg2;
		long larg0, larg1;
		// bp indexes the first local of the current frame, so local n is heap[bp + n].
		int heapSp = 0;
		int bp = 0;
		// Code offset of a length byte; -1 means unset, and 0x2D–0x2F then fail with error 4.
		int stringAddr = -1;
		// -1 means no trap is armed.
		int trapAddress = -1;
		// Set by 0x7E and attached to the exception whenever one leaves run().
		int errorDetail = -1;
		
		StringBuffer s;
		String s0, s1;
		
		running = true;
		
	    while (running) {
	    	// Reset so that, if the fetch itself fails (pc past the end of code), the failure
	    	// report shows opcode -1.
	    	opcode = -1;
	    	try {
	    		// Java bytes are signed, so opcode bytes 0x80–0xFF arrive as negative values and
	    		// fall through to default.
	    		opcode = code[pc++];
	    		
		    	switch (opcode) {
		    	
		    		//
		    		// Control prog
		    		//
		
		    		case 0: // END
		    			running = false;
		    		break;

		    		case 0x01: // save the frame pointer on the heap and reserve N local variables
		    			// Example: at heapSp 3, this stores the old bp in heap[3], sets bp to 4
		    			// and, for N=2, reserves heap[4..5]. If the first instruction is 0x01, bp
		    			// becomes 1, so local n lands in the same slot as global n.
		    			heap[heapSp++] = new Integer(bp);
		    			bp = heapSp;
		    			// The count is an unsigned byte, 0..255.
		    			localsNum = code[pc++] & 0xFF;
		    			for (int i = 0; i < localsNum; i++) {
		    				// Nulls let the load and store opcodes create the one-element arrays
		    				// lazily on first use.
		    				heap[heapSp++] = null;
		    			}
		    		break;

		    		case 0x02: // restore the frame pointer and return to the caller
		    			// Drops the locals, then pops the saved bp that 0x01 stored just below
		    			// them. If a GOSUB return address sits under that, it is popped too.
		    			heapSp = bp;
		    			bp = ((Integer)heap[--heapSp]).intValue();
		    			// A frame opened at the bottom of the heap leaves heapSp at 0 here, so
		    			// returning from it ends the program.
		    			if (heapSp > 0) {
		    				pc = ((Integer)heap[--heapSp]).intValue();
		    			} else {
		    				running = false;
		    			}
		    		break;
		                        
		            case 19: // TRAP label - enable error trap
		            	// The 16-bit target is read high byte first, giving 0..65535.
		            	arg0 = code[pc++] & 0xFF;
		            	arg0 = (arg0 << 8) + (code[pc++] & 0xFF);
		            	// Arming is one-shot: the catch block disarms it after its first use.
		            	trapAddress = arg0;
		            break;
		
		            case 20: // GETERR 
		            	intStack[intSp++] = errNo;
		            break;
		
		            case 21: // sets the address of the string data read by opcodes 0x2D-0x2F
		            	// Absolute offset in code, not relative to pc. It is read big-endian, like
		            	// jump targets.
		            	stringAddr = (code[pc++] & 0xFF);
		        		stringAddr = (stringAddr << 8) + (code[pc++] & 0xFF);
		            break;
		            
		            case 0x03: // GOSUB label
		            	// push the return address on the heap, and jump to the label
		            	arg0 = code[pc++] & 0xFF;
		            	arg1 = code[pc++] & 0xFF;
		            	// pc is already past both operand bytes, so RETURN or 0x02 resumes at the
		            	// following instruction.
		            	heap[heapSp++] = new Integer(pc);
		            	pc = (arg0 << 8) + arg1;
		            break;
		
		            case 0x04: // IFNOTJMP label - jumps if expr == false
		            	// Java evaluates operands left to right, so the high byte is read first.
		            	// The condition is popped whether or not the jump is taken, and this holds
		            	// for every conditional jump below.
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	if (intStack[--intSp] == 0) {
		            		pc = arg0;
		            	}
		            break;
		
		            case 0x05: // IFJMP label - jumps if expr == true
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	if (intStack[--intSp] != 0) {
		            		pc = arg0;
		            	}
		            break;
		            
		            case 0x06: // IFLTZJMP label - if expr < 0 then jmp
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	if (intStack[--intSp] < 0) {
		            		pc = arg0;
		            	}
		            break;
		            
		            case 0x07: // IFLEZJMP label - if expr <= 0 then jump 
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	if (intStack[--intSp] <= 0) {
		            		pc = arg0;
		            	}
		            break;

		            case 0x08: // IFGTZJMP label - if expr > 0 then jump 
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	if (intStack[--intSp] > 0) {
		            		pc = arg0;
		            	}
		            break;

		            case 0x09: // IFGEZJMP label - if expr >= 0 then jump 
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	if (intStack[--intSp] >= 0) {
		            		pc = arg0;
		            	}
		            break;

		        	case 0x0A: // NOT
            	  		// These tests rewrite the top entry in place and push 1 or 0 without
            	  		// changing intSp.
            	  		intStack[intSp - 1] = (intStack[intSp - 1] == 0 ? 1 : 0);
            	  	break;

		        	case 0x0B: // BOOL
            	  		intStack[intSp - 1] = (intStack[intSp - 1] != 0 ? 1 : 0);
            	  	break;
            	  	
		        	case 0x0C: // LTZ
            	  		intStack[intSp - 1] = (intStack[intSp - 1] < 0 ? 1 : 0);
            	  	break;
            	  	
		        	case 0x0D: // LEZ
            	  		intStack[intSp - 1] = (intStack[intSp - 1] <= 0 ? 1 : 0);
            	  	break;

		        	case 0x0E: // GTZ
            	  		intStack[intSp - 1] = (intStack[intSp - 1] > 0 ? 1 : 0);
            	  	break;

		        	case 0x0F: // GEZ
            	  		intStack[intSp - 1] = (intStack[intSp - 1] >= 0 ? 1 : 0);
            	  	break;

					//
		            // JUMP opcode on subroutine
		            //
		            case 0x10: // JMP label
		            	// Unconditional jump; the operand bytes it skips are never pushed
		            	// anywhere.
		            	arg0 = ((code[pc++] & 0xFF) << 8) | (code[pc++] & 0xFF);
		            	pc = arg0;
		            break;
        	    
		            case 0x11: // GOSUB 
		            	// push the return address on the heap, and jump to the label
		            	arg0 = code[pc++] & 0xFF;
		            	arg1 = code[pc++] & 0xFF;
		            	// Encoding and behaviour are the same as 0x03.
		            	heap[heapSp++] = new Integer(pc);
		            	pc = (arg0 << 8) + arg1;
		            break;
		
		            case 0x12: // RETURN from gosub call; stops the program when there is no return address
		            	// Pops the address pushed by 0x03 or 0x11. If a 0x01 frame is on top of
		            	// the heap, the Integer popped is that frame's saved bp.
		            	if (heapSp > 0) {
		            		pc = ((Integer)heap[--heapSp]).intValue();
		            	} else {
		            		running = false;
		            	}
		            break;

		            //
		            // Put onto the stack
		            //
		        	case 0x20: // int to long
	        			// Widening sign-extends, so -1 becomes -1L.
	        			longStack[longSp++] = intStack[--intSp];
	        		break;

		        	case 0x21: // long to int
	        			// The cast keeps the low 32 bits: 0x100000005L becomes 5.
	        			intStack[intSp++] = (int)longStack[--longSp];
	        		break;

		            case 0x22: // 8 (integer)
		            	// Unsigned: pushes 0..255 only.
		            	intStack[intSp++] = (code[pc++] & 0xFF);
		            break;
		            
		            case 0x23: // 16 (integer)
		            	arg0 = (code[pc++] & 0xFF);
		            	// Unsigned 16-bit, 0..65535.
		            	arg0 = (arg0 << 8) + (code[pc++] & 0xFF);
		            	intStack[intSp++] = arg0;
		            break;
		            
		            case 0x24: // 32 (integer)
		            	arg0 = (code[pc++] & 0xFF);
		            	arg0 = (arg0 << 8) + (code[pc++] & 0xFF);
		            	arg0 = (arg0 << 8) + (code[pc++] & 0xFF);
		            	// Bits shifted past 32 are lost, so bytes FF FF FF FF push -1.
		            	arg0 = (arg0 << 8) + (code[pc++] & 0xFF);
		            	intStack[intSp++] = arg0;
		            break;
		
		            case 0x25: // 64 (longinteger)
		            	// larg0 is a long, so all eight big-endian bytes are kept.
		            	larg0 = (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	larg0 = (larg0 << 8) + (code[pc++] & 0xFF);
		            	longStack[longSp++] = larg0;
		            break;
		            
            	    case 0x26: // String
            	    	arg0 = (code[pc++] & 0xFF);
            	    	// One length byte, 0..255, then that many bytes. Each byte becomes the
            	    	// char with the same value 0..255, and a zero length pushes an empty
            	    	// string.
            	    	s = new StringBuffer(arg0);
            	    	for (int i = 0; i < arg0; i++) {
            	    		s.append((char)(code[pc++] & 0xFF));
            	    	}
            	    	s0 = s.toString();
            	    	stringStack[stringSp++] = s0;
            	    break;
            	    
		            //
		            // Create arrays of predefined length and push it in the stack 
		            //
            	    case 0x27: // ARR_INT global
            	    	// The size comes from the int stack. A negative size throws
            	    	// NegativeArraySizeException and ends the run without reaching the trap.
            	    	// Any earlier value in the slot is replaced.
            	    	intSp--; 
            	    	arg0 = intStack[intSp]; // arraysize
            	    	arg1 = (code[pc++] & 0xFF); // varnum
            	    	// Global n is slot 1+n; the local variants below use bp+n.
            	    	heap[1 + arg1] = new int[arg0];
            	    break;

            	    case 0x28: // ARR_LINT global
            	    	intSp--; 
            	    	arg0 = intStack[intSp]; // arraysize
            	    	arg1 = (code[pc++] & 0xFF); // varnum
            	    	heap[1 + arg1] = new long[arg0];
            	    break;                
                   
            	    case 0x29: // ARR_STRING global
            	    	intSp--; 
            	    	arg0 = intStack[intSp]; // arraysize
            	    	arg1 = (code[pc++] & 0xFF); // varnum
            	    	heap[1 + arg1] = new String[arg0];
            	    break;                
                    
            	    case 0x2A: // ARR_INT local
            	    	intSp--; 
            	    	arg0 = intStack[intSp]; // arraysize
            	    	arg1 = (code[pc++] & 0xFF); // varnum
            	    	heap[bp + arg1] = new int[arg0];
            	    break;

            	    case 0x2B: // ARR_LINT local
            	    	intSp--; 
            	    	arg0 = intStack[intSp]; // arraysize
            	    	arg1 = (code[pc++] & 0xFF); // varnum
            	    	heap[bp + arg1] = new long[arg0];
            	    break;                
                   
            	    case 0x2C: // ARR_STRING local
            	    	intSp--; 
            	    	arg0 = intStack[intSp]; // arraysize
            	    	arg1 = (code[pc++] & 0xFF); // varnum
            	    	heap[bp + arg1] = new String[arg0];
            	    break;                
                                        
				    case 0x2D: // STR2NUM
				    case 0x2E: // STR2HEX 
				    case 0x2F: // STR
            	    	// Reads the length byte at stringAddr, then the text after it, and leaves
            	    	// stringAddr on the next length byte. Repeated calls therefore walk
            	    	// consecutive strings.
            	    	if (stringAddr != -1) {
            	    		arg0 = code[stringAddr] & 0xFF; // Length of the string
            	    		if (arg0 > 0) {
	            	    		// The address only advances for a non-empty string; a zero length
	            	    		// throws before moving it.
	            	    		stringAddr++;
		            	    	s = new StringBuffer();
		            	    	for (int i = 0; i < arg0; i++) {
		            	    		s.append((char)(code[stringAddr++] & 0xFF));
		            	    	}
		            	    	s0 = s.toString();
		            	    	switch (opcode) {
									case 0x2D: // STR2NUM 
										try {
		                                    // trim spaces
		                                    s0 = s0.trim();
											// Example: " 42 " trims to "42" and pushes 42.
											// Non-digits or a value outside int range raise error
											// 3, which can be trapped.
											arg0 = Integer.parseInt(s0);
		                                            
										} catch (NumberFormatException e) {
											throw new VMException(3);
										}
										intStack[intSp++] = arg0;
									break;
									case 0x2E: // STR2HEX 
										try {
		                                    // trim spaces
		                                	s0 = s0.trim();
											// Parsed with Long.parseLong in base 10 and pushed on
											// the long stack; text it rejects raises error 3.
											larg0 = Long.parseLong(s0);
										} catch (NumberFormatException e) {
											throw new VMException(3);
										}
										longStack[longSp++] = larg0;
									break;
									case 0x2F: // STR 
										stringStack[stringSp++] = s0;
									break;                    
								}
                    	    } else {
								// A zero-length string raises error 2.
								throw new VMException(2);
                    	    }
            	    	} else {
							// Raised when opcode 21 has not set an address during this run.
							throw new VMException(4);
						}
            	    break;
            	    
            	    case 0x30: // LDI global 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	// Lazy creation means an unset scalar reads 0. Any int[] in the slot works
            	    	// here, including one made by 0x27, whose element 0 is then read.
            	    	if (heap[1 + arg0] == null) {
            	    		heap[1 + arg0] = new int[1]; 
            	    	}
            	    	// A slot holding another array type throws ClassCastException and ends the
            	    	// run.
            	    	arg1 = ((int[])heap[1 + arg0])[0];
            	    	intStack[intSp++] = arg1;
            	    break;

            	    case 0x31: // LDI local 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	if (heap[bp + arg0] == null) {
            	    		heap[bp + arg0] = new int[1]; 
            	    	}
            	    	arg1 = ((int[])heap[bp + arg0])[0];
            	    	intStack[intSp++] = arg1;
            	    break;

            	    case 0x32: // LDI[] global 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	// The index comes from the int stack. Nothing is created lazily here, so a
            	    	// null slot or a bad index ends the run without reaching the trap.
            	    	arg1 = intStack[--intSp];
            	    	arg1 = ((int[])heap[1 + arg0])[arg1];
            	    	intStack[intSp++] = arg1;
            	    break;
            	    
            	    case 0x33: // LDI[] local 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	arg1 = intStack[--intSp];
            	    	arg1 = ((int[])heap[bp + arg0])[arg1];
            	    	intStack[intSp++] = arg1;
            	    break;
            	    

            	    case 0x34: // STI global 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	// Pops the value, creating the scalar slot if it is empty.
            	    	arg0 = intStack[--intSp];
            	    	if (heap[1 + arg1] == null) {
            	    		heap[1 + arg1] = new int[1]; 
            	    	}
						((int[])heap[1 + arg1])[0] = arg0;
            	    break;

            	    case 0x35: // STI local 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	arg0 = intStack[--intSp];
            	    	if (heap[bp + arg1] == null) {
            	    		heap[bp + arg1] = new int[1]; 
            	    	}
            	    	((int[])heap[bp + arg1])[0] = arg0;
            	    break;
            	    
            	    case 0x36: // STI[] global 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	// The index is on top, so code must push the value first and the index
            	    	// second.
            	    	arg2 = intStack[--intSp]; // The array position
                    	arg0 = intStack[--intSp]; // The value to store
            	    	((int[])heap[1 + arg1])[arg2] = arg0;
            	    break;
            	    
            	    case 0x37: // STI[] local 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	arg2 = intStack[--intSp]; // The array position
            	    	arg0 = intStack[--intSp]; // The value to store
            	    	((int[])heap[bp + arg1])[arg2] = arg0;
            	    break;
            	 
            	    case 0x38: // LDL global 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	if (heap[1 + arg0] == null) {
            	    		heap[1 + arg0] = new long[1]; 
            	    	}
            	    	// An unset long scalar reads 0L.
            	    	larg1 = ((long[])heap[1 + arg0])[0];
            	    	longStack[longSp++] = larg1;
            	    break;

            	    case 0x39: // LDL local 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	if (heap[bp + arg0] == null) {
            	    		heap[bp + arg0] = new long[1]; 
            	    	}
            	    	larg1 = ((long[])heap[bp + arg0])[0];
            	    	longStack[longSp++] = larg1;
            	    break;

            	    case 0x3A: // LDL[] global 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	// The index comes from the int stack and the element goes onto the long
            	    	// stack.
            	    	arg1 = intStack[--intSp];
            	    	larg1 = ((long[])heap[1 + arg0])[arg1];
            	    	longStack[longSp++] = larg1;
            	    break;
            	    
            	    case 0x3B: // LDL[] local 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	arg1 = intStack[--intSp];
            	    	larg1 = ((long[])heap[bp + arg0])[arg1];
            	    	longStack[longSp++] = larg1;
            	    break;
            	    
            	    
            	    case 0x3C: // STL global 
            	    	// The value comes off the long stack; reading the operand byte afterwards
            	    	// is harmless because pc and the stacks are independent.
            	    	larg0 = longStack[--longSp];
            	    	arg1 = (code[pc++] & 0xFF);
            	    	if (heap[1 + arg1] == null) {
            	    		heap[1 + arg1] = new long[1]; 
            	    	}
						((long[])heap[1 + arg1])[0] = larg0;
            	    break;

            	    case 0x3D: // STL local 
            	    	larg0 = longStack[--longSp];
            	    	arg1 = (code[pc++] & 0xFF);
            	    	if (heap[bp + arg1] == null) {
            	    		heap[bp + arg1] = new long[1]; 
            	    	}
						((long[])heap[bp + arg1])[0] = larg0;
            	    break;
            	    
            	    case 0x3E: // STL[] global 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	arg2 = intStack[--intSp]; // The array position
                    	// The index comes off the int stack and the value off the long stack, so
                    	// the push order across the two stacks does not matter.
                    	larg0 = longStack[--longSp]; // The value to store
						((long[])heap[1 + arg1])[arg2] = larg0;
            	    break;
            	    
            	    case 0x3F: // STL[] local 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	arg2 = intStack[--intSp]; // The array position
            	    	larg0 = longStack[--longSp]; // The value to store
            	    	((long[])heap[bp + arg1])[arg2] = larg0;
            	    break;
            	        	    

            	    case 0x40: // LDS global 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	if (heap[1 + arg0] == null) {
            	    		// Seeded with "" so that an unset string scalar reads as empty rather
            	    		// than null.
            	    		heap[1 + arg0] = new String[1];
            	    		((String[])heap[1 + arg0])[0] = "";
            	    	}
            	    	s0 = ((String[])heap[1 + arg0])[0];
            	    	stringStack[stringSp++] = s0;
            	    break;

            	    case 0x41: // LDS local 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	if (heap[bp + arg0] == null) {
            	    		heap[bp + arg0] = new String[1];
            	    		((String[])heap[bp + arg0])[0] = "";
            	    	}
            	    	s0 = ((String[])heap[bp + arg0])[0];
            	    	stringStack[stringSp++] = s0;
            	    break;

            	    case 0x42: // LDS[] global 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	arg1 = intStack[--intSp];
            	    	// An element never stored is null, and that null is pushed as is.
            	    	s0 = ((String[])heap[1 + arg0])[arg1];
            	    	stringStack[stringSp++] = s0;
            	    break;
            	    
            	    case 0x43: // LDS[] local 
            	    	arg0 = (code[pc++] & 0xFF);
            	    	arg1 = intStack[--intSp];
            	    	s0 = ((String[])heap[bp + arg0])[arg1];
            	    	stringStack[stringSp++] = s0;
            	    break;
            	    
            	    case 0x44: // STS global 
            	    	s0 = (String)stringStack[--stringSp];
            	    	arg1 = (code[pc++] & 0xFF);
            	    	if (heap[1 + arg1] == null) {
            	    		// No "" seed is needed here, because element 0 is overwritten at once.
            	    		heap[1 + arg1] = new String[1]; 
            	    	}
						((String[])heap[1 + arg1])[0] = s0;
            	    break;

            	    case 0x45: // STS local 
            	    	s0 = (String)stringStack[--stringSp];
            	    	arg1 = (code[pc++] & 0xFF);
            	    	if (heap[bp + arg1] == null) {
            	    		heap[bp + arg1] = new String[1]; 
            	    	}
            	    	((String[])heap[bp + arg1])[0] = s0;
            	    break;
            	    
            	    case 0x46: // STS[] global 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	arg2 = intStack[--intSp]; // The array position
            	    	// The index is popped from the int stack and the value from the string
            	    	// stack.
            	    	s0 = (String)stringStack[--stringSp]; // The value to store
            	    	((String[])heap[1 + arg1])[arg2] = s0;
            	    break;
            	    
            	    case 0x47: // STS[] local 
            	    	arg1 = (code[pc++] & 0xFF);
            	    	arg2 = intStack[--intSp]; // The array position
            	    	s0 = (String)stringStack[--stringSp]; // The value to store
            	    	((String[])heap[bp + arg1])[arg2] = s0;
            	    break;
            	    
            	    //
            	    // Stack operations
            	    //
            	    case 0x50:
            	    	/* POP } */
            	    	intSp--;
            	    // The entry is discarded without a check; popping an empty stack makes intSp
            	    // -1 and the next access fails.
            	    break;            	    

            	    case 0x51:
            	    	// XCHG
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	// Pushes the old top first, so the two entries end up swapped.
            	    	intStack[intSp++] = arg0;
            	    	intStack[intSp++] = arg1;
            	    break;            	    
            	    case 0x52:
            	    	// DUP
            	    	arg0 =  intStack[intSp - 1];
            	    	intStack[intSp++] = arg0;
            	    break;            	    

            	    //
            	    // Arithmetic operaitons (int32)
            	    //
            	    case 0x53:
            	    	// KMP
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	// Compares the second entry with the top: push 3, push 5 gives -1.
            	    	if (arg1 < arg0) {
            	    		intStack[intSp++] = -1;
            	    	} else if (arg1 > arg0) {
            	    		intStack[intSp++] = 1;
            	    	} else {
            	    		intStack[intSp++] = 0;
            	    	}
            	    break;            	    

            	    case 0x54:
            	    	// ADD
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	intStack[intSp++] = arg1 + arg0;
            	    break;            	    

            	    case 0x55:
            	    	// SUB
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	// Operand order is second entry minus top: push 10, push 3 gives 7.
            	    	// Results that overflow wrap, as Java int arithmetic does.
            	    	intStack[intSp++] = arg1 - arg0;
            	    break;            	    
            	    
            	    case 0x56:
            	    	// MUL
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	intStack[intSp++] = arg1 * arg0;
            	    break;
            	    
            	    case 0x57:
            	    	// DIV
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	// Both operands are already popped. Error 1 can be trapped. Division
            	    	// truncates toward zero, so -7 / 2 gives -3.
            	    	if (arg0 == 0) {
							throw new VMException(1);
            	    	}
            	    	intStack[intSp++] = arg1 / arg0;
            	    break;            	    
            	    
            	    case 0x58:
            	    	// MOD
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	if (arg0 == 0) {
							// Error 1 is trappable, as for DIV.
							throw new VMException(1);
            	    	}
            	    	// The result takes the sign of the dividend: -7 % 2 gives -1.
            	    	intStack[intSp++] = arg1 % arg0;
            	    break;
            	    
            	    case 0x59:
            	    	// AND
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	intStack[intSp++] = arg1 & arg0;
            	    break;
            	    
            	    case 0x5A:
            	    	// OR 
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	intStack[intSp++] = arg1 | arg0;
            	    break;            	    
            	    
            	    case 0x5B:
            	    	// XOR
            	    	arg0 =  intStack[--intSp];
            	    	arg1 =  intStack[--intSp];
            	    	intStack[intSp++] = arg1 ^ arg0;
            	    break;
            	    
            	    case 0x5C:
            	    	// UMN - Unary minus
            	    	arg0 =  intStack[--intSp];
            	    	// Integer.MIN_VALUE negates to itself.
            	    	intStack[intSp++] = -arg0;
            	    break;            	    

        	    	case 0x5D: // NOT
            	  		arg0 =  intStack[--intSp];
            	  		// Same result as 0x0A, reached by popping and pushing.
            	  		intStack[intSp++] = (arg0 == 0 ? 1 : 0);
            	  	break;
            	  	
            	    //
            	    // Long Integer
            	    //
            	    case 0x60:
            	    	/* POP } */
            	    	longSp--;
            	    break;            	    

            	    case 0x61:
            	    	// XCHG
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg0;
            	    	longStack[longSp++] = larg1;
            	    break;            	    
            	    case 0x62:
            	    	// DUP
            	    	larg0 =  longStack[longSp - 1];
            	    	longStack[longSp++] = larg0;
            	    break;            	    

            	    //
            	    // Arithmetic operaiton (L)
            	    //
            	    case 0x63:
            	    	// KMP
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	if (larg1 < larg0) {
            	    		// The long comparison result goes onto the int stack, where the
            	    		// conditional jumps can test it.
            	    		intStack[intSp++] = -1;
            	    	} else if (larg1 > larg0) {
            	    		intStack[intSp++] = 1;
            	    	} else {
            	    		intStack[intSp++] = 0;
            	    	}
            	    break;            	    

            	    case 0x64:
            	    	// ADD
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg1 + larg0;
            	    break;            	    

            	    case 0x65:
            	    	// SUB
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg1 - larg0;
            	    break;            	    
            	    
            	    case 0x66:
            	    	// MUL
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg1 * larg0;
            	    break;
            	    
            	    case 0x67:
            	    	// DIV
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	if (larg0 == 0) {
							// Error 1 can be trapped, as for int division; a nonzero divisor
							// truncates toward zero.
							throw new VMException(1);
            	    	} else {
                	    	longStack[longSp++] = larg1 / larg0;
            	    	}
            	    break;            	    
            	    
            	    case 0x68:
            	    	// MOD
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	if (larg0 == 0) {
							throw new VMException(1);
            	    	}
            	    	// As for ints, the sign follows the dividend.
            	    	longStack[longSp++] = larg1 % larg0;
            	    break;
            	    
            	    case 0x69:
            	    	// AND
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg1 & larg0;
            	    break;
            	    
            	    case 0x6A:
            	    	// OR 
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg1 | larg0;
            	    break;            	    
            	    
            	    case 0x6B:
            	    	// XOR
            	    	larg0 =  longStack[--longSp];
            	    	larg1 =  longStack[--longSp];
            	    	longStack[longSp++] = larg1 ^ larg0;
            	    break;
            	    
            	    case 0x6C:
            	    	// UMN - Unary minus
            	    	larg0 =  longStack[--longSp];
            	    	// Long.MIN_VALUE negates to itself.
            	    	longStack[longSp++] = -larg0;
            	    break;            	    

        	    	case 0x6D: // NOT
            	  		larg0 =  longStack[--longSp];
            	  		// Pushes 1L or 0L on the long stack, not the int stack.
            	  		longStack[longSp++] = (larg0 == 0 ? 1 : 0);
            	  	break;

            	    //
            	    // String operation (S)
            	    //
            	    case 0x70:
            	    	/* POP } */
            	    	stringSp--;
            	    break;            	    

            	    case 0x71:
            	    	// XCHG
            	    	Object o0 =  stringStack[--stringSp];
            	    	Object o1 =  stringStack[--stringSp];
            	    	stringStack[stringSp++] = o0;
            	    	stringStack[stringSp++] = o1;
            	    break;            	    
            	    case 0x72:
            	    	// DUP
            	    	Object o2 =  stringStack[stringSp - 1];
            	    	stringStack[stringSp++] = o2;
            	    break;            	    


            	    //
            	    // Arithmetic operaiton (S)
            	    //
            	    case 0x73:
            	    	// KMP
            	    	s0 =  (String)stringStack[--stringSp];
            	    	s1 =  (String)stringStack[--stringSp];
            	    	// compareTo returns a difference, not just -1/0/1: "b" against "a" gives
            	    	// 1, "a" against "c" gives -2, "abc" against "ab" gives 1. The conditional
            	    	// jumps test only the sign. A null operand throws NullPointerException and
            	    	// ends the run.
            	    	intStack[intSp++] = s1.compareTo(s0);
            	    break;            	    

            	    case 0x74:
            	    	// ADD
            	    	s0 =  (String)stringStack[--stringSp];
            	    	s1 =  (String)stringStack[--stringSp];
            	    	// Second entry followed by top: push "ab", push "cd" gives "abcd". Java
            	    	// concatenation turns a null operand into "null".
            	    	stringStack[stringSp++] = s1 + s0;
            	    break;            	    

            	    case 0x7e: // SETERROFFSET 
	            	    // Four big-endian bytes; the value only takes effect if an exception later
	            	    // leaves run().
	            	    errorDetail = (code[pc++] & 0xFF);
		        		errorDetail = (errorDetail << 8) + (code[pc++] & 0xFF);
		        		errorDetail = (errorDetail << 8) + (code[pc++] & 0xFF);
		        		errorDetail = (errorDetail << 8) + (code[pc++] & 0xFF);
	        		break;        	    
            	    
            	    case 0x7f: // system calls
            	    	// Syscall number, 0..255.
            	    	arg0 = (code[pc++] & 0xFF);
            	    	
            	    	boolean result = false;
            	    	for (int i = 0; i < syscallHandlers.length; i++) {
            	    		// The handler gets this VM and may pop arguments from and push results
            	    		// to its public stacks. A VMException it throws follows the normal
            	    		// trap path.
            	    		result = syscallHandlers[i].handleSystemCall(this, arg0);
            	    		
            	    		if (result == true) {
            	    			// The call has been handled, get out of the loop
            	    			break;
            	    		}
            	    	}
            	    	
	            	    // No handler, or an empty handler array, leaves result false and raises
	            	    // error 6, which can be trapped.
	            	    if (result == false) {
	            	    	System.out.println("Unsupported System Call: " + arg0);
	            	    	throw new VMException(6);
	            	    }

	        			break;
	                		
            	    //
            	    // No valid opcode: stop the program
            	    //
            	    default:
	            	    // pc has already moved past the opcode byte, so the printed address is one
	            	    // more than the opcode's offset. run() then returns normally, with no
	            	    // exception.
	            	    System.out.println("> Bad opcode " + opcode + " at address " + pc);
	            	    running = false;
            	    break;
		        }
	    	} catch (VMException e) {
	    		// Only VMExceptions thrown inside the switch come here; they reach the trap if it
	    		// is armed.
	    		if (trapAddress != -1) {
	    			// Set the error handler
	    			intSp = 0; // points to the next free element
	    			longSp = 0; // points to the next free element
	    			errorCode = 0;
	    			stringSp = 0; // points to the next free element
	    			
	    			pc = trapAddress;
	    			errNo = e.errorCode;
	    			// Disarms the trap: a second error before another TRAP ends the run.
	    			trapAddress = -1;
	    		} else {
	    			System.out.println("TRAP not set> errorNumber=" + e.errorCode + ", PC=" + pc + ", opcode=" + opcode);
	    			running = false;
		    		// The detail from the last 0x7E is attached before the exception leaves run().
		    		e.detail = errorDetail;
	    			throw e;
	    		}
	    	} catch (Exception e) {
	    		// Runtime failures such as bad indexes, null slots, wrong casts and stack overflow
	    		// end here. None of them reaches the trap.
	    		System.out.println("PC=" + pc + ", opcode=" + opcode);
	    		e.printStackTrace();
	    		running = false;
		    	// Error 0 with the current detail; the original exception's trace is printed just
		    	// above.
		    	throw new VMException(0, errorDetail);
	    	}
    	}
	}
 }
