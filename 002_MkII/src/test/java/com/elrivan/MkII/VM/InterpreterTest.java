/*
 * Drives the Interpreter without the MIDlet, with record as its only handler, to check step mode,
 * error traps and the errors that escape execute.
 */
package com.elrivan.MkII.VM;

import static com.elrivan.MkII.Emulator.code;
import static com.elrivan.MkII.Emulator.ints;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The interpreter run directly: call 1 records the popped int, call 2 the int stack depth.
 */
public class InterpreterTest {

	final List<Integer> out = new ArrayList<>();
	/**
	 * Call 1 pops the top int into out and call 2 records the stack depth; any other call returns
	 * false.
	 */
	final SysCallHandler record = (vm, call) -> {
		if (call == 1) {
			out.add(vm.intStack[--vm.intSp]);
		} else if (call == 2) {
			out.add(vm.intSp);
		}
		return call == 1 || call == 2;
	};

	Interpreter interpreter(Object... program) {
		return new Interpreter(new SysCallHandler[] { record }, code(program));
	}

	/**
	 * Returns the error that escapes execute, and fails the test if the program ends normally.
	 */
	VMException untrapped(Object... program) {
		try {
			interpreter(program).execute(false);
		} catch (VMException e) {
			return e;
		}
		throw new AssertionError("no error");
	}

	@Test
	public void stepModeStopsAfterEachPositionMarkerAndResumes() {
		Interpreter vm = interpreter(32, 1, 118, 1, 117, 0, 0, 0, 10, 32, 2, 118, 1, 117, 0, 0, 0, 20, 32, 3, 118, 1, 0);
		vm.execute(true);
		assertEquals(Arrays.asList(1), out);
		// After each stop errorPc holds the position the last 117 marker carried, 10 and then 20;
		// without step mode the same markers don't stop execution.
		assertEquals(10, vm.errorPc);
		vm.execute(true);
		assertEquals(Arrays.asList(1, 2), out);
		assertEquals(20, vm.errorPc);
		vm.execute(true);
		assertEquals(Arrays.asList(1, 2, 3), out);
		out.clear();
		interpreter(32, 1, 118, 1, 117, 0, 0, 0, 10, 32, 2, 118, 1, 0).execute(false);
		assertEquals(Arrays.asList(1, 2), out);
	}

	@Test
	public void trapCatchesOneErrorWithItsCodeAndEmptiesTheStacks() {
		interpreter(21, 118, 1, 8, "@t1", 36, "x", 29, ":t1", 21, 118, 1,
				8, "@t2", 36, "x", 30, ":t2", 21, 118, 1, 8, "@t3", 36, "1.", 31, ":t3", 21, 118, 1,
				8, "@t4", 32, 7, 32, 1, 32, 0, 73, ":t4", 21, 118, 1, 118, 2,
				8, "@t5", 32, 1, 22, 32, 0, 22, 85, ":t5", 21, 118, 1, 8, "@t6", 32, 1, 32, 0, 95, ":t6", 21, 118, 1,
				8, "@t7", 32, 1, 32, 0, 96, ":t7", 21, 118, 1, 8, "@t8", 37, ":t8", 21, 118, 1,
				7, "@data", 8, "@t9", 37, ":t9", 21, 118, 1, 8, "@t10", 118, 9, ":t10", 21, 118, 1,
				8, "@t11", 32, 1, 32, 0, 74, ":t11", 21, 118, 1, 8, "@t12", 32, 1, 22, 32, 0, 22, 86, ":t12", 21, 118, 1, 0,
				":data", 0).execute(false);
		// The leading 0 is read before any error; trap 4 leaves 7 under the failed division, yet
		// call 2 then reports depth 0, so the trap empties the stack.
		assertEquals(Arrays.asList(0, 7, 7, 7, 1, 0, 1, 1, 1, 4, 2, 6, 1, 1), out);
	}

	@Test
	public void untrappedErrorCarriesTheLastPositionAndOtherFailuresAreError0() {
		VMException e = untrapped(32, 1, 32, 0, 73, 0);
		assertEquals(1, e.code);
		assertEquals(-1, e.subCode);
		// The marker's bytes 1 and 44 give position 300, 256 plus 44, which subCode reports; the
		// second division fails after the trap has fired and escapes, so one trap catches one
		// error.
		e = untrapped(117, 0, 0, 1, 44, 8, "@t", 8, "@t", 32, 1, 32, 0, 73, ":t", 32, 1, 32, 0, 73, 0);
		assertEquals(1, e.code);
		assertEquals(300, e.subCode);
		// A Java exception raised by an opcode, here 38 with -1, becomes error 0, with the
		// marker's 7 as subCode and the exception kept as cause.
		e = untrapped(117, 0, 0, 0, 7, 8, "@t", 34, ints(-1), 38, 0, ":t", 0);
		assertEquals(0, e.code);
		assertEquals(7, e.subCode);
		assertTrue(e.cause instanceof NegativeArraySizeException);
	}
}
