/*
 * Three JUnit tests start the MIDlet with programs built by code(), then check the log for printed
 * values and error lines such as "TRAP not set> errorNumber=1".
 */
package com.elrivan.MkII.VM;

import static com.elrivan.MkII.Emulator.*;
import static com.elrivan.MkII.VM.MidletTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The interpreter's error rules, through the MIDlet: a fresh class loader per run resets its
 * static state.
 */
public class BytecodeInterpreterTest {

	@Test
	public void trapCatchesDataAndDivisionErrorsOnceThenAnErrorStopsTheRun() throws Exception {
		start(MIDLET, code(1, 0, 42, 127, 3, 41, "@t1", 38, ":t1", 42, 127, 3,
				37, "@bad", 41, "@t2", 38, ":t2", 42, 127, 3, 41, "@t3", 39, ":t3", 42, 127, 3,
				41, "@t4", lit(1), lit(0), 71, ":t4", 42, 127, 3, 41, "@t5", lit(1), 16, lit(0), 16, 87, ":t5", 42, 127, 3,
				41, "@t6", lit(1), lit(0), 72, ":t6", 42, 127, 3, 41, "@t7", lit(1), 16, lit(0), 16, 88, ":t7", 42, 127, 3,
				lit(1), lit(0), 71, END, ":bad", "x", 0));
		String log = waitFor("TRAP not set> errorNumber=1");
		// The waited-for error line takes the place of a final "end", so the result holds only the
		// eight values printed before the run stopped.
		assertEquals("0,4,3,2,1,1,1,1", printed(log, "TestPlugIn> "));
	}

	@Test
	public void runtimeFailureHaltsPastTheTrap() throws Exception {
		start(MIDLET, code(1, 0, 41, "@t", lit(-1), 21, 0, ":t", END));
		// The pause gives the run time to print anything past the failing step before the log is
		// read; the empty result shows nothing was printed.
		Thread.sleep(300);
		assertEquals("", printed(waitFor("opcode=21"), "TestPlugIn> "));
	}

	@Test
	public void unhandledSystemCallIsReportedAndTheRunGoesOn() throws Exception {
		assertEquals("end", run(code(1, 0, 127, 99, 127, 200, END)));
		// 200 does not fit a signed byte, so the report shows it as 200 - 256 = -56.
		assertTrue(waitFor("Unsupported System Call: 99").contains("Unsupported System Call: -56"));
	}
}
