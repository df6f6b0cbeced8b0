/*
 * Runs a stack-based bytecode program: execute fetches one opcode byte at a time from code and
 * dispatches it in a switch, with operands read big-endian from the bytes that follow. Values live
 * on three separate stacks (int, long and reference), while the shared objects array holds global
 * variables, call frames, return addresses and local variables, each variable boxed as an array so
 * scalars and arrays are handled alike. System calls are passed to SysCallHandler objects, which
 * receive the Interpreter itself and can work on its public stacks. A VMException can be trapped
 * once by a catch address set beforehand; other failures leave execute as a VMException carrying
 * the last source position.
 */
package com.elrivan.MkII.VM;

public class Interpreter {
	/**
	 * Shared store: globals use slot operand+1, while frames grow upward from slot 0 through
	 * frameTop, holding saved frameBase values, return addresses and locals addressed as
	 * frameBase+operand. Every variable is an array; a scalar is a one-element array.
	 */
	Object objects[] = new Object[256];
	public int intStack[] = new int[256];
	public long longStack[] = new long[256];
	public Object refStack[] = new Object[256];
	
	/**
	 * Each stack pointer is the index of the next free slot: a push writes then increments, a pop
	 * decrements then reads. Overflow or underflow throws ArrayIndexOutOfBoundsException, which
	 * execute turns into an untrappable VMException with code 0.
	 */
	public int intSp;
	public int longSp;
	public int refSp;
	/**
	 * pc through frameBase are copied into locals at the start of execute and written back only
	 * when the loop ends normally, so a system-call handler reading these fields sees the values
	 * from the previous return, not the live ones.
	 */
	public int pc = 0; 
	/**
	 * strPtr is the code offset of the next DATA item's length byte, -1 when no data pointer is
	 * set; catchPc is the armed trap address, -1 when none is armed.
	 */
	public int strPtr = -1;
	public int catchPc = -1;
	public int frameTop = 0;
	public int frameBase = 0;
	/**
	 * Operand of the most recent position marker (opcode 117); it is kept across execute calls and
	 * attached to errors leaving execute.
	 */
	public int errorPc = -1;

	private SysCallHandler handlers[];
	private byte code[];
	private boolean running;
	
	/**
	 * Keeps the handler and code arrays by reference; execution starts at offset 0 with empty
	 * stacks and no frames.
	 */
	public Interpreter(SysCallHandler handlers[], byte code[]) {
		this.handlers = handlers;
		this.code = code;
		intSp = 0;
		longSp = 0;
		refSp = 0;
		pc = 0; 
		strPtr = -1;
		catchPc = -1;
		frameTop = 0;
		frameBase = 0;
		
	}
	
	//when halt is set, execution stops right after the next position marker (opcode 117)
	public void execute(boolean halt){
		// Runs until an exit, a bad opcode, a leave or return at frame depth 0, or (with halt) a
		// position marker; on such a stop the local copies are stored back, so a later call
		// resumes at the following instruction.
		int opcode, i, counter, index, p, m, n;
		long l, l1;
		boolean result;
		String s, s1;
		Object o, o1;
		StringBuffer sb;
		final byte[] code = this.code;
		int pc = this.pc;
		int strPtr = this.strPtr;
		int catchPc = this.catchPc;
		int frameTop = this.frameTop;
		int frameBase = this.frameBase;
		// Code of the last trapped VMException, read by opcode 21; it starts at 0 on each execute
		// call.
		int catchCode = 0;

		running = true;
		while (running) { 
			try {
			// The opcode byte is signed, so values 128 to 255 arrive negative and fall to default;
			// running off the end of code throws and leaves as code 0.
			switch (opcode = code[pc++]) {
				case 0: // exit
					running = false;
					break;
				case 1: // enter frame
					// Frame layout after entry: [saved frameBase][local 0]...[local counter-1],
					// with frameBase pointing at local 0; a preceding call has already pushed the
					// return address just below the saved frameBase.
					objects[frameTop++] = new Integer(frameBase);
					frameBase = frameTop;
					counter = code[pc++] & 0xff; 
					for (i = 0; i < counter; i++){
						objects[frameTop++] = null;
					}
					break;
				case 2: // leave frame
					// Drops the locals, restores the caller's frameBase, then pops the return
					// address pushed by the call; with nothing left below (frameTop 0) the program
					// ends instead.
					frameTop = frameBase;
					frameBase = ((Integer)objects[--frameTop]).intValue();
					if (frameTop > 0)
						pc = ((Integer)objects[--frameTop]).intValue();
					else
						running = false;
					break;
				case 3: // return
					// Returns from a call that entered no frame, popping only the return address.
					if (frameTop > 0)
						pc = ((Integer)objects[--frameTop]).intValue();
					else
						running = false;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					// Two-byte big-endian operand, e.g. bytes 0x01 0x2C give 300. Opcodes 4 and 5
					// fall through into the jump after saving pc, which already points past the
					// operand.
					p = (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
					switch (opcode) {
						case 4:
						case 5:
							// call: push the return address, then jump
							objects[frameTop++] = new Integer(pc);
						case 6:
							pc = p;
							break;
						case 7:
							// Points the DATA reader (opcode 37) at a code offset.
							strPtr = p;
							break;
						case 8:
							// Arms the error trap; it stays armed until one VMException is
							// trapped.
							catchPc = p;
							break;
					}
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					p = (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
					// The tested value is consumed whether or not the jump is taken.
					n = intStack[--intSp];
					switch (opcode) {
						case 9:
							if (n == 0) pc = p;
							break;
						case 10:
							if (n != 0) pc = p;
							break;
						case 11:
							if (n < 0) pc = p;
							break;
						case 12:
							if (n <= 0) pc = p;
							break;
						case 13:
							if (n > 0) pc = p;
							break;
						case 14:
							if (n >= 0) pc = p;
							break;
					}
					break;
				case 15:
					// Opcodes 15 to 20 replace the top int in place with 1 if it passes the test
					// against zero, else 0, so applied to a compare result (-1, 0 or 1) they yield
					// a boolean.
					intStack[intSp - 1] = (intStack[intSp - 1] == 0) ? 1 : 0;
					break;
				case 16:
					intStack[intSp - 1] = (intStack[intSp - 1] != 0) ? 1 : 0;
					break;
				case 17:
					intStack[intSp - 1] = (intStack[intSp - 1] < 0) ? 1 : 0;
					break;
				case 18:
					intStack[intSp - 1] = (intStack[intSp - 1] <= 0) ? 1 : 0;
					break;
				case 19:
					intStack[intSp - 1] = (intStack[intSp - 1] > 0) ? 1 : 0;
					break;
				case 20:
					intStack[intSp - 1] = (intStack[intSp - 1] >= 0) ? 1 : 0;
					break;
				case 21: // push the code of the last trapped error
					intStack[intSp++] = catchCode;
					break;
				case 22:
					longStack[longSp++] = intStack[--intSp];
					break;
				case 23:
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.fromInt(n);
					break;
				case 24:
					n = intStack[--intSp];
					refStack[refSp++] = Integer.toString(n);
					break;
				case 25:
					// Narrowing keeps the low 32 bits, e.g. 4294967297L becomes 1.
					intStack[intSp++] = (int)longStack[--longSp];
					break;
				case 26:
					l = longStack[--longSp];
					refStack[refSp++] = Long.toString(l);
					break;
				case 27:
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.toInt(n);
					break;
				case 28:
					n = intStack[--intSp];
					refStack[refSp++] = ValueOps.format(n);
					break;		
				case 29:
					// Opcodes 29 to 31 trim surrounding whitespace before parsing; a parse failure
					// becomes trappable code 7, while a non-String on the reference stack throws
					// ClassCastException and leaves as code 0.
					s = ((String)refStack[--refSp]).trim();
					try {
						n = Integer.parseInt(s);
					} catch (NumberFormatException nfe) {
						throw new VMException(7);
					}
					intStack[intSp++] = n;
					break;
				case 30:
					s = ((String)refStack[--refSp]).trim();
					try {
						l = Long.parseLong(s);
					} catch (NumberFormatException nfe) {
						throw new VMException(7);
					}
					longStack[longSp++] = l;
					break;
				case 31:
					s = ((String)refStack[--refSp]).trim();
					try {
						n = ValueOps.parse(s);
					} catch (Exception nfe) {
						throw new VMException(7);
					}
					intStack[intSp++] = n;
					break;
				case 32:
					// The byte operand is unsigned: 0xFF pushes 255, not -1.
					intStack[intSp++] = code[pc++] & 0xff;
					break;
				case 33:
					n = (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
					intStack[intSp++] = n;
					break;
				case 34:
					// Four bytes big-endian; the top byte's high bit sets the sign, so FF FF FF FE
					// pushes -2.
					n = (code[pc++] & 0xff) << 24 | (code[pc++] & 0xff) << 16 | 
						(code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
					intStack[intSp++] = n;
					break;
				case 35:
					// The first seven bytes are cast to long before shifting so no bits are lost
					// past 32; the last byte needs no cast since it only fills the low 8 bits.
					l = (long)(code[pc++] & 0xff) << 56 | (long)(code[pc++] & 0xff) << 48 | 
					    (long)(code[pc++] & 0xff) << 40 | (long)(code[pc++] & 0xff) << 32 | 
					    (long)(code[pc++] & 0xff) << 24 | (long)(code[pc++] & 0xff) << 16 | 
					    (long)(code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
					longStack[longSp++] = l;
					break;
				case 36:
					// Inline string: a length byte (0 to 255) followed by that many bytes, each
					// mapped to the char with the same value.
					counter = code[pc++] & 0xff;
					sb = new StringBuffer(counter);
					for (i = 0; i < counter; i++) {
						sb.append((char)(code[pc++] & 0xff));
					}
					s = sb.toString();
					refStack[refSp++] = s;
					break;
				case 37: // read the next DATA item
					// DATA items use the same length-prefixed layout, and after a read strPtr sits
					// on the next item's length byte. A zero length byte raises code 2 and an
					// unset pointer code 4, both trappable.
					if (strPtr != -1) {
						counter = code[strPtr] & 0xff;
						if (counter > 0) {
							strPtr++;
							sb = new StringBuffer();
							for (i = 0; i < counter; i++) {
								sb.append((char)(code[strPtr++] & 0xff));
							}
							s = sb.toString();
							refStack[refSp++] = s;
						} 
						else { 
							throw new VMException(2); 
						}
					} 
					else {
						throw new VMException(4); 
					}
					break;
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
					// A negative dimension throws NegativeArraySizeException and leaves as code 0.
					// As in the next four groups, the lower three opcodes target a global slot and
					// the upper three a local one, e.g. operand 3 means objects[4] or
					// objects[frameBase+3]; any previous value is replaced.
					counter = intStack[--intSp];	//dimension	
					index = code[pc++] & 0xff;		//index where to store the array
					index = (opcode < 41 ? index + 1: index + frameBase);
					switch (opcode) {
						case 38:
						case 41:
							objects[index] = new int[counter];
							break;
						case 39:
						case 42:
							objects[index] = new long[counter];
							break;
						case 40:
						case 43:
							objects[index] = new String[counter];
							break;
					}
					break;
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
					index = (code[pc++] & 0xff); // index to get value
					index = (opcode < 47 ? index + 1: index + frameBase);
					switch (opcode) {
						case 44:
						case 47:
							// Reading a never-assigned scalar creates it with 0, 0L or the empty
							// string, so these reads never push null.
							if (objects[index] == null){
								objects[index] = new int[1];
							}
							n = ((int[])objects[index])[0];
							intStack[intSp++] = n;
							break;
						case 45:
						case 48:
							if (objects[index] == null){
								objects[index] = new long[1];
							}
							l = ((long[])objects[index])[0];
							longStack[longSp++] = l;
							break;
						case 46:
						case 49:
							if (objects[index] == null){
								objects[index] = new String[1];
								((String[])objects[index])[0] = "";
							}
							s = ((String[])objects[index])[0];
							refStack[refSp++] = s;
							break;
					}
					break;
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
					index = code[pc++] & 0xff;
					// The element index is popped after the slot operand is read; an out-of-range
					// index leaves as code 0, and a never-set element of a String array is pushed
					// as null.
					p = intStack[--intSp]; //element
					index = (opcode < 53 ? index + 1: index + frameBase);
					switch (opcode) {
						case 50:
						case 53:
							n = ((int[])objects[index])[p];
							intStack[intSp++] = n;
							break;
						case 51:
						case 54:
							l = ((long[])objects[index])[p];
							longStack[longSp++] = l;
							break;
						case 52:
						case 55:
							s = ((String[])objects[index])[p];
							refStack[refSp++] = s;
							break;
					}
					break;
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
					index = (code[pc++] & 0xff); // index to store value
					index = (opcode < 59 ? index + 1: index + frameBase);
					switch (opcode) {
						case 56:
						case 59:
							// The value is popped first, then the scalar slot is created on first
							// assignment.
							n = intStack[--intSp];
							if (objects[index] == null){
								objects[index] = new int[1];
							}
							((int[])objects[index])[0] = n;
							break;
						case 57:
						case 60:
							l = longStack[--longSp];
							if (objects[index] == null){
								objects[index] = new long[1];
							}
							((long[])objects[index])[0] = l;
							break;
						case 58:
						case 61:
							s = (String)refStack[--refSp];
							if (objects[index] == null){
								objects[index] = new String[1];
							}
							((String[])objects[index])[0] = s;
							break;
					}
					break;
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
					index = code[pc++] & 0xff;
					// For element stores the value is pushed first and the element index last,
					// since the index is popped first.
					p = intStack[--intSp];  //element
					index = (opcode < 65 ? index + 1: index + frameBase);
					switch (opcode) {
						case 62:
						case 65:
							n = intStack[--intSp];
							((int[])objects[index])[p] = n;
							break;
						case 63:
						case 66:
							l = longStack[--longSp];
							((long[])objects[index])[p] = l;
							break;
						case 64:
						case 67:
							s = (String)refStack[--refSp];
							((String[])objects[index])[p] = s;
							break;
					}
					break;
				case 68:
					p = intStack[--intSp];
					m = intStack[--intSp];
					intStack[intSp++] = p;
					intStack[intSp++] = m;
					break;
				case 69:
					m = intStack[--intSp];
					n = intStack[--intSp];
					// n is the deeper operand and m the top, so pushing 3 then 5 yields -1.
					if (n < m) {
						intStack[intSp++] = -1;
					} 
					else if (n > m) {
						intStack[intSp++] = 1;
					} 
					else {
						intStack[intSp++] = 0;
					}
					break;
				case 70:
					m = intStack[--intSp];
					n = intStack[--intSp];
					// Int arithmetic wraps on overflow, e.g. 2147483647 + 1 gives -2147483648.
					intStack[intSp++] = n + m;
					break;
				case 71:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = n - m; 
					break;
				case 72:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = n * m;
					break;
				case 73:
					m = intStack[--intSp];
					n = intStack[--intSp];
					// A zero divisor raises trappable code 1; division truncates toward zero, so
					// -7 / 2 is -3 and -7 % 2 is -1.
					if (m != 0) {
						intStack[intSp++] = n / m;
					}
					else {
						throw new VMException(1);
					}
					break;
				case 74:
					m = intStack[--intSp];
					n = intStack[--intSp];
					if (m != 0) {
						intStack[intSp++] = n % m;
					}
					else {
						throw new VMException(1);
					}
					break;
				case 75:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = n & m;
					break;
				case 76:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = n | m;
					break;
				case 77:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = n ^ m;
					break;
				case 78:
					n = intStack[--intSp];
					intStack[intSp++] = -n;
					break;
				case 79:
					n = intStack[--intSp];
					intStack[intSp++] = (n == 0) ? 1 : 0;
					break;
				case 80:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l;
					longStack[longSp++] = l1;
					break;
				case 81:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					// The long compare leaves its -1, 0 or 1 on the int stack, where the int
					// conditional jumps can test it.
					if (l1 < l) {
						intStack[intSp++] = -1;
					} 
					else if (l1 > l) {
						intStack[intSp++] = 1;
					} 
					else {
						intStack[intSp++] = 0;
					}
					break;
				case 82:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l1 + l; 
					break;
				case 83:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l1 - l; 
					break;
				case 84:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l1 * l;
					break;
				case 85:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					if (l != 0L) 
						longStack[longSp++] = l1 / l;
					else 
						throw new VMException(1);
					break;
				case 86:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					if (l != 0L) 
						longStack[longSp++] = l1 % l;
					else 
						throw new VMException(1);
					break;
				case 87:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l1 & l;
					break;
				case 88:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l1 | l;
					break;
				case 89:
					l = longStack[--longSp];
					l1 = longStack[--longSp];
					longStack[longSp++] = l1 ^ l;
					break;
				case 90:
					l = longStack[--longSp];
					longStack[longSp++] = -l;
					break;
				case 91:
					l = longStack[--longSp];
					// Unlike compare, the long logical-not result stays on the long stack as 1L or
					// 0L.
					longStack[longSp++] = (l == 0L) ? 1L : 0L;
					break;
				case 92:
					m = intStack[--intSp];
					n = intStack[--intSp];
					// Opcodes 92 to 113 apply ValueOps to values held in int slots, with n the
					// deeper operand and m the top.
					intStack[intSp++] = ValueOps.add(n, m);
					break;
				case 93:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.subtract(n, m);
					break;
				case 94:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.multiply(n, m);
					break;
				case 95:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.divide(n, m);
					break;
				case 96:
					m = intStack[--intSp];
					n = intStack[--intSp];
					// Remainder checks for a zero divisor itself, raising trappable code 1.
					if (m != 0) 
						intStack[intSp++] = ValueOps.remainder(n, m);
					else
						throw new VMException(1);
					break;
				case 97:
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.negate(n);
					break;
				case 98:
					m = intStack[--intSp];
					n = intStack[--intSp];
					intStack[intSp++] = ValueOps.compare(n, m);
					break;
				case 99:
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
					// single-argument built-in functions
					n = intStack[--intSp];
					switch (opcode) {
						case 99:
							n = ValueOps.abs(n);
							break;
						case 100:
							n = ValueOps.sign(n);
							break;
						case 101:
							n = ValueOps.floor(n);
							break;
						case 102:
							n = ValueOps.frac(n);
							break;
						case 103:
							n = ValueOps.sqrt(n);
							break;
						case 104:
							n = ValueOps.sin(n);
							break;
						case 105:
							n = ValueOps.cos(n);
							break;
						case 106:
							n = ValueOps.tan(n);
							break;
						case 107:
							n = ValueOps.asin(n);
							break;
						case 108:
							n = ValueOps.acos(n);
							break;
						case 109:
							n = ValueOps.atan(n);
							break;
						case 110:
							n = ValueOps.exp(n);
							break;
						case 111:
							n = ValueOps.log(n);
							break;
						case 112:
							n = ValueOps.toDegrees(n);
							break;
						case 113:
							n = ValueOps.toRadians(n);
							break;
					}
					intStack[intSp++] = n;
					break;
				case 114:
					o = refStack[--refSp];
					o1 = refStack[--refSp];
					refStack[refSp++] = o;
					refStack[refSp++] = o1;
					break;
				case 115:
					s = (String)refStack[--refSp];
					s1 = (String)refStack[--refSp];  
					// Pushes the raw compareTo result, which may be any int carrying the sign, not
					// just -1, 0 or 1; a null string throws NullPointerException and leaves as
					// code 0.
					intStack[intSp++] = s1.compareTo(s);
					break;
				case 116:
					s = (String)refStack[--refSp];  
					s1 = (String)refStack[--refSp];
					// A null operand, such as a never-set String array element, is concatenated as
					// the text null.
					refStack[refSp++] = s1 + s;
					break;
				case 117: // source position marker
					// Four-byte big-endian source position for error reports; with halt set the
					// loop stops here, and pc already points at the next instruction.
					errorPc = (code[pc++] & 0xff) << 24 | (code[pc++] & 0xff) << 16 | 
							  (code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
					running = !halt;
					break;
				case 118: // system call
					// Handlers are asked in array order with the call number, and the first to
					// return true ends the search. They see the stacks live but not the local pc
					// or frame values. With no taker, trappable code 6 is raised.
					i = code[pc++] & 0xff;
					result = false;
					for (m = 0; m < handlers.length; m++) {
						result = handlers[m].handle(this, i);
						if (result) break;
					}
					if (!result) {
						System.out.println("Unsupported System Call: " + i);
						throw new VMException(6);
					}
					break;
				default:
					// pc has already moved past the opcode byte, so the printed address is one
					// past it.
					System.out.println("> Bad opcode " + opcode + " at address " + pc);
					running = false;
				}
			}
			catch (VMException ve) {  				
				// A trapped error empties all three value stacks but leaves frames as they are,
				// jumps to the catch address and disarms the trap, so a later error is trapped
				// only if opcode 8 runs again.
				if (catchPc != -1) {
					intSp = longSp = refSp = 0; // Stack cleanup per trappable error
					pc = catchPc;
					catchCode = ve.code;
					catchPc = -1;
				} else {
					// Untrapped errors propagate without writing the local pc and frame copies
					// back to the fields.
					ve.subCode = errorPc;  // Set Error subcode from the last position marker
					throw ve;
				}
			}
			catch (OutOfMemoryError oome) {
				// These are thrown from handlers outside the try, so they always leave execute
				// untrapped: out-of-memory as code 11, anything else as code 0, each with the last
				// position.
				throw new VMException(11, oome, errorPc);
			}
			catch (Throwable e) { 
				throw new VMException(0, e, errorPc);
			}
		}
		this.pc = pc;
		this.strPtr = strPtr;
		this.catchPc = catchPc;
		this.frameTop = frameTop;
		this.frameBase = frameBase;
	}
}
