/*
 * Runs VirtualMachine directly on code() bytes with the record handler. Each test checks the ints
 * that were recorded or the VMException that escapes run().
 */
package com.elrivan.MkII.VM;

import static com.elrivan.MkII.Emulator.code;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The VM's error rules, run directly: call 1 records the popped int, call 2 the int stack depth.
 */
public class VirtualMachineTest {

	final List<Integer> out = new ArrayList<>();
	/**
	 * Takes only calls 1 and 2 and refuses any other call, which leaves that call to later
	 * handlers.
	 */
	final SystemCallHandler record = (vm, call) -> {
		if (call == 1) {
			out.add(vm.intStack[--vm.intSp]);
		} else if (call == 2) {
			out.add(vm.intSp);
		}
		return call == 1 || call == 2;
	};

	VMException untrapped(byte[] program) {
		try {
			new VirtualMachine(new SystemCallHandler[] { record }, program).run();
		} catch (VMException e) {
			return e;
		}
		throw new AssertionError("no error");
	}

	@Test
	public void trapCatchesDataAndDivisionErrorsOnceAndEmptiesTheStacks() {
		// Records 0 from GETERR before any error and 4 for a data read with no data set. Reading
		// "x" as an int gives 3, then the depth is 0 because the pushed 7 was dropped. The long
		// read gives 2, and each division by zero gives 1.
		new VirtualMachine(new SystemCallHandler[] { record }, code(0x14, 0x7F, 1,
				0x13, "@t1", 0x2D, ":t1", 0x14, 0x7F, 1,
				0x15, "@bad", 0x13, "@t2", 0x22, 7, 0x2D, ":t2", 0x14, 0x7F, 1, 0x7F, 2,
				0x13, "@t3", 0x2E, ":t3", 0x14, 0x7F, 1,
				0x13, "@t4", 0x22, 1, 0x20, 0x22, 0, 0x20, 0x67, ":t4", 0x14, 0x7F, 1,
				0x13, "@t5", 0x22, 1, 0x22, 0, 0x58, ":t5", 0x14, 0x7F, 1,
				0x13, "@t6", 0x22, 1, 0x20, 0x22, 0, 0x20, 0x68, ":t6", 0x14, 0x7F, 1, 0x00,
				":bad", "x", 0)).run();
		assertEquals(Arrays.asList(0, 4, 3, 0, 2, 1, 1, 1), out);
	}

	@Test
	public void untrappedErrorCarriesTheErrorOffsetAndOtherFailuresAreError0() {
		// The bytes 0, 0, 1, 44 after 0x7E make the detail 1*256+44 = 300.
		VMException e = untrapped(code(0x7E, 0, 0, 1, 44, 0x22, 1, 0x22, 0, 0x57, 0x00));
		assertEquals(1, e.errorCode);
		assertEquals(300, e.detail);
		// The failure when -1 reaches 0x27 escapes the trap as error 0 and still carries detail 7.
		e = untrapped(code(0x13, "@t", 0x7E, 0, 0, 0, 7, 0x24, 255, 255, 255, 255, 0x27, 0, 0x00, ":t", 0x00));
		assertEquals(0, e.errorCode);
		assertEquals(7, e.detail);
		// Setting TRAP twice catches only one error, so the division in the handler escapes.
		e = untrapped(code(0x13, "@t", 0x13, "@t", 0x22, 1, 0x22, 0, 0x57, ":t", 0x22, 1, 0x22, 0, 0x57, 0x00));
		assertEquals(1, e.errorCode);
	}

	@Test
	public void firstHandlerThatTakesACallWinsAndAnUnhandledCallIsError6() {
		SystemCallHandler second = (vm, call) -> {
			out.add(-call);
			return false;
		};
		new VirtualMachine(new SystemCallHandler[] { record, second }, code(0x22, 5, 0x7F, 1,
				0x13, "@t", 0x7F, 9, ":t", 0x14, 0x7F, 1, 0x00)).run();
		// record takes the 5. It refuses call 9, second records -9 and refuses too, so the trapped
		// error 6 gets recorded.
		assertEquals(Arrays.asList(5, -9, 6), out);
		out.clear();
		assertEquals(6, untrapped(code(0x7F, 9, 0x00)).errorCode);
		assertEquals(Arrays.asList(), out);
	}

	@Test
	public void programEndsOnReturnWithoutCallerAndOnAnUnknownOpcode() {
		// 0x12 with no caller ends the run before call 1, so no handlers are needed.
		new VirtualMachine(null, code(0x12, 0x7F, 1)).run();
		// 0x90 stops the run, so only the first 1 is recorded.
		new VirtualMachine(new SystemCallHandler[] { record }, code(0x22, 1, 0x7F, 1, 0x90, 0x22, 2, 0x7F, 1)).run();
		assertEquals(Arrays.asList(1), out);
	}
}
