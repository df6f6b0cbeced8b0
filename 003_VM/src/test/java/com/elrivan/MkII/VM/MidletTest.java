/*
 * Tests of the MIDlet, each starting it with a program assembled by code() and reading back what
 * it printed or drew. The static helpers build the pieces those programs share: lit() and print()
 * wrap a number for ints(), END closes a run with the text run() waits for, and UNTIL_FIRE holds a
 * run until a test presses FIRE. A test that leaves its program in UNTIL_FIRE must press the key
 * after its checks, or its wait for "end" is never met.
 */
package com.elrivan.MkII.VM;

import static com.elrivan.MkII.Emulator.*;
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * 003_VM's MIDlet at work, each test running an Autorun.bas in the MIDlet as the emulator starts
 * it.
 * Every program opens a frame for its globals and ends by leaving it after printing "end".
 */
public class MidletTest {

	/**
	 * Class name handed to start() in every test, here and in BytecodeInterpreterTest.
	 */
	static final String MIDLET = "com.elrivan.MkII.VM.Midlet";
	/**
	 * Spliced at the end of each program; run() and several tests wait for the "TestPlugIn> end"
	 * line, so a program without END leaves those waits unmet.
	 */
	static final Object[] END = { 20, "end", 127, 2, 2 };
	/** Sleeps 20 ms until the fire key is down. */
	static final Object[] UNTIL_FIRE = { ":wait", 18, ints(20), 127, 36, 18, ints(0), 127, 37, 4, "@wait" };

	/**
	 * Emits 18 followed by what ints() gives for n; every numeric operand, negative ones included,
	 * is built this way.
	 */
	static Object[] lit(int n) {
		return new Object[] { 18, ints(n) };
	}

	/**
	 * Same as lit(n) with 127, 3 appended, the pair the tests place after a value whose printed
	 * form they check.
	 */
	static Object[] print(int n) {
		return new Object[] { 18, ints(n), 127, 3 };
	}

	/**
	 * Passes the resources on as name/data pairs, as in "pic.png", png(...), and returns what
	 * printed() extracts from the log once the end line appears.
	 */
	static String run(byte[] program, Object... resources) throws Exception {
		start(MIDLET, program, resources);
		return printed(waitFor("TestPlugIn> end"), "TestPlugIn> ");
	}

	@Test
	public void startRunsAutorunAndExitAsksThenQuits() throws Exception {
		// No END: the program jumps back to :loop forever, so it stops only when the MIDlet is
		// destroyed.
		start(MIDLET, code(20, "running", 127, 2, ":loop", lit(20), 127, 36, 10, "@loop"));
		waitFor("TestPlugIn> running");
		pauseAndResume();
		exitNoThenYes();
		// Waits for notifyDestroyed instead of "end"; the single "running" shows the calls in
		// between neither restarted the program nor let it print again.
		assertEquals("running", printed(waitFor("notifyDestroyed"), "TestPlugIn> "));
	}

	@Test
	public void interpreterRunsFramesCallsJumpsDataVariablesAndOps() throws Exception {
		// Placed between each jump and its target label, so "bad" appears in the output only if a
		// jump fails to land on its label.
		Object[] bad = { 20, "bad", 127, 2 };
		// The expected output opens with "sub,plain" because the program's first steps go to :sub
		// and :plain; the ":data" block supplies " 42 ", "7" and "hi", which reappear as 42,7,hi.
		assertEquals("sub,plain,1,2,3,4,5,6,7,-6,14,1,1,0,8,14,6,-1,-1,49,5,-5,3,3,3,8,14,6,-2,-1,7,"
				+ "ab,ab,ba,-1,42,7,hi,5,8,g,9,loc,el,6,1,end", run(code(1, 4, 3, "@sub", 11, "@plain",
				lit(0), 4, "@a", bad, ":a", lit(1), 5, "@b", bad, ":b", lit(-1), 6, "@c", bad, ":c",
				lit(0), 7, "@d", bad, ":d", lit(1), 8, "@e", bad, ":e", lit(0), 9, "@f", bad, ":f",
				lit(1), 4, "@g", lit(0), 9, "@h", bad, ":h", 10, "@i", ":g", bad, ":i",
				print(1), lit(2), 16, 17, 127, 3, 19, 0, 0, 0, 1, 0, 0, 0, 3, 17, 127, 3,
				lit(1), lit(3), 68, 127, 3, lit(9), lit(4), 69, 127, 3, lit(2), lit(3), 70, 127, 3,
				lit(15), lit(2), 71, 127, 3, lit(6), 76, 127, 3, lit(7), 66, 68, 127, 3,
				lit(4), lit(9), 65, 72, 127, 3, lit(1), lit(2), 64, 127, 3, lit(2), 66, 69, 127, 3,
				lit(12), lit(10), 73, 127, 3, lit(12), lit(10), 74, 127, 3, lit(12), lit(10), 75, 127, 3,
				lit(3), lit(5), 67, 127, 3, lit(3), 16, lit(5), 16, 83, 127, 3,
				lit(7), 16, 82, 86, 127, 4, lit(2), 16, lit(3), 16, 84, 127, 4, lit(2), 16, lit(7), 16, 85, 127, 4,
				lit(7), 16, lit(2), 16, 87, 127, 4, lit(7), 16, lit(4), 16, 88, 127, 4,
				lit(5), 16, lit(3), 16, 81, 80, 127, 4, lit(12), 16, lit(10), 16, 89, 127, 4,
				lit(12), 16, lit(10), 16, 90, 127, 4, lit(12), 16, lit(10), 16, 91, 127, 4, lit(2), 16, 92, 127, 4,
				lit(-1), 16, 17, 127, 3, lit(7), 16, 17, 127, 3,
				20, "a", 20, "b", 36, 34, 127, 2, 127, 2, 20, "a", 20, "b", 33, 36, 127, 2,
				20, "a", 20, "b", 35, 127, 3, 20, "x", 32,
				37, "@data", 38, 127, 3, 39, 127, 4, 40, 127, 2,
				lit(5), 100, 0, 96, 0, 127, 3, lit(3), 22, 1, lit(8), 16, lit(2), 110, 1, lit(2), 106, 1, 127, 4,
				20, "g", 116, 2, 112, 2, 127, 2, lit(9), 16, 108, 3, 104, 3, 127, 4, 3, "@vars", END,
				":data", " 42 ", "7", "hi", 0,
				":vars", 1, 4, 20, "loc", 117, 0, 113, 0, 127, 2,
				lit(2), 26, 1, 20, "el", lit(1), 119, 1, lit(1), 115, 1, 127, 2,
				lit(6), 101, 2, 97, 2, 127, 3, lit(2), 24, 3, lit(1), lit(1), 103, 3, lit(1), 99, 3, 127, 3, 2,
				":sub", 1, 2, 20, "sub", 127, 2, 2,
				":plain", 20, "plain", 127, 2, 12)));
	}

	@Test
	public void testPlugInDrawsImagesAndSprites() throws Exception {
		// The resource "pic.png" comes from png(8, 0x00ff00), the only green source, so the green
		// pixels checked below come from drawing that image or images made from it.
		start(MIDLET, code(1, 0, 127, 5, lit(255), lit(0), lit(0), 127, 6,
				lit(10), lit(10), lit(20), lit(20), 127, 9, lit(40), lit(10), lit(20), lit(20), 127, 10,
				lit(0), lit(0), lit(255), 127, 6, lit(0), lit(50), lit(50), lit(50), 127, 7,
				lit(70), lit(10), lit(20), lit(20), lit(8), lit(8), 127, 11,
				lit(100), lit(10), lit(20), lit(20), lit(8), lit(8), 127, 12,
				lit(10), lit(70), lit(20), lit(20), lit(0), lit(360), 127, 13,
				lit(40), lit(70), lit(20), lit(20), lit(0), lit(360), 127, 14,
				20, "Hi", lit(70), lit(70), 127, 15, lit(10), lit(10), lit(20), lit(20), lit(130), lit(10), 127, 16,
				20, "pic", 20, "pic.png", 127, 17, 20, "pic", 127, 18, 127, 3, 20, "pic", 127, 19, 127, 3,
				20, "pic", lit(150), lit(100), 127, 21,
				20, "cut", lit(10), lit(10), lit(4), lit(3), 127, 20, 20, "cut", 127, 18, 127, 3,
				20, "a", 20, "pic", 127, 22, 20, "a", lit(50), lit(120), 127, 23,
				20, "b", 20, "cut", 127, 22, 20, "b", lit(58), lit(122), 127, 23,
				20, "a", 20, "b", 127, 24, 127, 3, 20, "b", lit(57), lit(122), 127, 23,
				20, "a", 20, "b", 127, 24, 127, 3, 127, 8, 20, "shown", 127, 2, UNTIL_FIRE, END),
				"pic.png", png(8, 0x00ff00));
		// UNTIL_FIRE keeps the program waiting after "shown", so the screen is still as drawn
		// while the pixels are checked.
		waitFor("TestPlugIn> shown");
		assertPixels(new int[][] { { 15, 15, 0xff0000 }, { 40, 15, 0xff0000 }, { 45, 15, 0xffffff }, { 25, 50, 0x0000ff },
				{ 80, 20, 0x0000ff }, { 100, 20, 0x0000ff }, { 20, 80, 0x0000ff }, { 50, 70, 0x0000ff },
				{ 50, 80, 0xffffff }, { 135, 15, 0xff0000 }, { 157, 107, 0x00ff00 }, { 57, 127, 0x00ff00 },
				{ 59, 123, 0xff0000 } });
		// Releases the wait, letting the program run on to END.
		pressKey(Canvas.FIRE);
		// The two 8s follow the size given to png(); moving sprite "b" from x 58 to 57 turns the
		// second compared value from 0 into 1.
		assertEquals("8,8,4,0,1,shown,end", printed(waitFor("TestPlugIn> end"), "TestPlugIn> "));
	}

	@Test
	public void testPlugInValuesKeysDatesAndStrings() throws Exception {
		// The program runs in two stages split by UNTIL_FIRE: values read before the key press,
		// then values read after it.
		start(MIDLET, code(1, 0, lit(0), 127, 25, 127, 3, lit(0), 127, 26, 127, 3,
				lit(0), 127, 27, 127, 3, lit(0), 127, 28, 127, 3, lit(10), 127, 36,
				lit(11574), lit(6400123), 127, 29, 127, 3, lit(11574), lit(6400123), 127, 30, 127, 3,
				lit(11574), lit(6400123), 127, 31, 127, 3, lit(11574), lit(6400123), 127, 32, 127, 3,
				lit(11574), lit(6400123), 127, 33, 127, 3, lit(11574), lit(6400123), 127, 34, 127, 3,
				lit(11574), lit(6400123), 127, 35, 127, 3, UNTIL_FIRE,
				lit(0), 127, 37, 127, 3, lit(0), 127, 38, 127, 3, lit(0), 127, 45, 127, 3,
				20, "W", 127, 46, 127, 3, 20, "W", 127, 47, 127, 3,
				20, "HELLO", lit(2), 127, 48, 127, 2, 20, "HELLO", lit(2), lit(3), 127, 49, 127, 2,
				20, "HELLO", lit(2), 127, 50, 127, 2, lit(65), 127, 51, 127, 2, lit(42), 127, 52, 127, 2,
				20, "HELLO", 127, 53, 127, 3, 20, "A", 127, 54, 127, 3, 20, " 42 ", 127, 55, 127, 3,
				20, "x", 127, 55, 127, 3, 20, "java.version", 127, 56, 127, 2, 20, "no.such", 127, 56, 127, 2,
				lit(0), 127, 57, 127, 3, lit(0), 127, 57, 127, 3, lit(0), 127, 58, 127, 3, lit(0), 127, 59, 127, 3,
				END));
		// The key must be pressed before waiting for "end", since the program stays in UNTIL_FIRE
		// until then; the returned canvas supplies the expected width and height.
		Canvas canvas = pressKey(Canvas.FIRE);
		// Limit -1 keeps empty fields, such as the one printed for the "no.such" property.
		String[] out = printed(waitFor("TestPlugIn> end"), "TestPlugIn> ").split(",", -1);
		assertEquals(canvas.getWidth() + "," + canvas.getHeight(), out[0] + "," + out[1]);
		// Whole days since the epoch, allowed to differ by one from the test's own count in case a
		// day boundary falls between the two readings.
		assertTrue(Math.abs(Long.parseLong(out[2]) - System.currentTimeMillis() / 86400000L) <= 1);
		// Must stay below the number of milliseconds in a day, 86400000.
		assertTrue(Integer.parseInt(out[3]) < 86400000);
		Calendar calendar = Calendar.getInstance();
		// 11574 days * 86400000 ms = 999993600000, plus 6400123 gives 1000000000123, the instant
		// the program builds. Calendar.getInstance() uses the default time zone, so the expected
		// fields are local time; 1000000000 s leaves 40 seconds past the minute, and 123 ms
		// remain.
		calendar.setTime(new Date(1000000000123L));
		assertEquals(calendar.get(Calendar.YEAR) + "," + (calendar.get(Calendar.MONTH) + 1) + ","
				+ calendar.get(Calendar.DAY_OF_MONTH) + "," + calendar.get(Calendar.HOUR_OF_DAY) + ","
				+ calendar.get(Calendar.MINUTE) + ",40,123", String.join(",", java.util.Arrays.copyOfRange(out, 4, 11)));
		assertEquals("16,0,0", String.join(",", java.util.Arrays.copyOfRange(out, 11, 14)));
		assertTrue(Integer.parseInt(out[14]) > 0 && Integer.parseInt(out[15]) > 0);
		// copyOfRange(out, 16, 27) takes eleven fields; the last is the empty one for "no.such",
		// which is why the expected text ends with a comma.
		assertEquals("HE,ELL,LO,A,42,5,65,42,0," + System.getProperty("java.version") + ",",
				String.join(",", java.util.Arrays.copyOfRange(out, 16, 27)));
		// The same call, made twice with the same operand, must print two different values.
		assertNotEquals(out[27], out[28]);
		assertEquals("1", out[29]);
		assertTrue(Integer.parseInt(out[30]) > 1);
	}
}
