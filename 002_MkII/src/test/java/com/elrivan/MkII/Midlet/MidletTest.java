/*
 * Starts the MIDlet under the emulator with an Autorun.bas assembled by code, and checks what the
 * program prints, what it draws and how the MIDlet ends. run waits for notifyDestroyed; tests that
 * inspect the screen print shown and wait in UNTIL_FIRE, so pixels are read while the program
 * loops, and FIRE then lets it finish. The helpers are static so CorePlugInTest can import them.
 */
package com.elrivan.MkII.Midlet;

import static com.elrivan.MkII.Emulator.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * 002_MkII's MIDlet at work, each test running an Autorun.bas in the MIDlet as the emulator starts
 * it.
 */
public class MidletTest {

	static final String MIDLET = "com.elrivan.MkII.Midlet.Midlet";
	/**
	 * Each PRINT variant ends in plug-in call 1; PRINT_INT, PRINT_FIXED and PRINT_LONG put one
	 * opcode before it for their kind of value.
	 */
	static final Object[] PRINT = { 118, 1 };
	static final Object[] PRINT_INT = { 24, 118, 1 };
	static final Object[] PRINT_FIXED = { 28, 118, 1 };
	static final Object[] PRINT_LONG = { 26, 118, 1 };
	/** Sleeps 20 ms until the fire key is down. */
	static final Object[] UNTIL_FIRE = { ":wait", 32, 20, 118, 2, 118, 80, 9, "@wait" };

	/**
	 * Carries a whole int after opcode 34; these tests use it for negative values, while small
	 * non-negative ones follow opcode 32.
	 */
	static Object[] lit(int n) {
		return new Object[] { 34, ints(n) };
	}

	/**
	 * Pushes the text and converts it with opcode 31 at run time, so fractions such as 1.5 need no
	 * hand-computed 16.16 constant.
	 */
	static Object[] fixed(String text) {
		return new Object[] { 36, text, 31 };
	}

	/** Runs the program until the MIDlet closes, and returns what it printed. */
	static String run(byte[] program, Object... resources) throws Exception {
		start(MIDLET, program, resources);
		return printed(waitFor("notifyDestroyed"), "CorePlugIn> ");
	}

	/**
	 * The second start pauses and resumes while the program waits for FIRE; since startApp starts
	 * a thread only once, started is printed once. The third program fails untrapped, so run shows
	 * the Alert with error 7 instead of closing.
	 */
	@Test
	public void startRunsAutorunAndClosesOrShowsTheError() throws Exception {
		assertEquals("started", run(code(36, "started", PRINT, 0)));
		start(MIDLET, code(36, "started", PRINT, UNTIL_FIRE, 0));
		waitFor("CorePlugIn> started");
		pauseAndResume();
		pressKey(Canvas.FIRE);
		assertEquals("started", printed(waitFor("notifyDestroyed"), "CorePlugIn> "));
		start(MIDLET, code(36, "x", 29, 0));
		assertEquals("BASIC Error: 7", ((Alert) waitForScreen(Alert.class)).getString());
	}

	@Test
	public void interpreterRunsCallsJumpsConversionsVariablesAndOps() throws Exception {
		// Printed only if a jump fails to skip it, so its absence from the expected string checks
		// each branch.
		Object[] bad = { 36, "bad", PRINT };
		// Values appear in the order of the program's PRINTs. With 1.5 and 2.25, opcodes 92 to 96
		// give 3.75, -0.75, 3.375, 0.6667 and 1.5, as ValueOps add, subtract, multiply, divide and
		// remainder would; 97 negates 1.5, 98 compares to -1, and 99, 101 and 103 give the abs and
		// floor of -2.5 and the square root of 2.25.
		assertEquals("sub,plain,1,1,1,1,1,1,7,3,5,1,-2.5,12,9,300,-2,hi,9,8,5,6,7,1,8,14,6,-6,1,5,-1,"
				+ "42,13,1,3,4,8,14,6,-7,1,-1,3.75,-0.75,3.375,0.6667,1.5,-1.5,-1,2.5,-3,1.5,ba,-1,loc",
				run(code(1, 2, 4, "@sub", 5, "@plain",
				32, 0, 9, "@a", bad, ":a", 32, 1, 10, "@b", bad, ":b", lit(-1), 11, "@c", bad, ":c",
				32, 0, 12, "@d", bad, ":d", 32, 1, 13, "@e", bad, ":e", 32, 0, 14, "@f", bad, ":f",
				32, 1, 9, "@g", 32, 0, 14, "@h", bad, ":h", 6, "@i", ":g", bad, ":i",
				32, 0, 15, PRINT_INT, 32, 5, 16, PRINT_INT, lit(-1), 17, PRINT_INT,
				32, 0, 18, PRINT_INT, 32, 1, 19, PRINT_INT, 32, 0, 20, PRINT_INT,
				32, 7, 22, 25, PRINT_INT, 32, 3, 23, PRINT_FIXED, 35, 0, 0, 0, 0, 0, 0, 0, 5, PRINT_LONG,
				fixed("1.5"), 27, PRINT_INT, fixed("-2.5"), PRINT_FIXED, 36, " 12 ", 29, PRINT_INT,
				36, "9", 30, PRINT_LONG, 33, 1, 44, PRINT_INT, lit(-2), PRINT_INT,
				7, "@data", 37, PRINT,
				32, 3, 38, 0, 32, 9, 32, 1, 62, 0, 32, 1, 50, 0, PRINT_INT,
				32, 8, 22, 57, 1, 45, 1, PRINT_LONG,
				32, 9, 32, 4, 71, PRINT_INT, 32, 2, 32, 3, 72, PRINT_INT, 32, 15, 32, 2, 73, PRINT_INT,
				32, 9, 32, 4, 74, PRINT_INT, 32, 12, 32, 10, 75, PRINT_INT, 32, 12, 32, 10, 76, PRINT_INT,
				32, 12, 32, 10, 77, PRINT_INT, 32, 6, 78, PRINT_INT, 32, 0, 79, PRINT_INT,
				32, 4, 32, 9, 68, 71, 32, 0, 70, PRINT_INT, 32, 3, 32, 5, 69, PRINT_INT,
				32, 7, 22, 32, 6, 22, 84, PRINT_LONG, 32, 6, 22, 32, 7, 22, 82, PRINT_LONG,
				32, 7, 22, 32, 6, 22, 83, PRINT_LONG, 32, 7, 22, 32, 2, 22, 85, PRINT_LONG,
				32, 7, 22, 32, 4, 22, 80, 86, PRINT_LONG, 32, 12, 22, 32, 10, 22, 87, PRINT_LONG,
				32, 12, 22, 32, 10, 22, 88, PRINT_LONG, 32, 12, 22, 32, 10, 22, 89, PRINT_LONG,
				32, 7, 22, 90, PRINT_LONG, 32, 0, 22, 91, PRINT_LONG, 32, 3, 22, 32, 5, 22, 81, PRINT_INT,
				fixed("1.5"), fixed("2.25"), 92, PRINT_FIXED, fixed("1.5"), fixed("2.25"), 93, PRINT_FIXED,
				fixed("1.5"), fixed("2.25"), 94, PRINT_FIXED, fixed("1.5"), fixed("2.25"), 95, PRINT_FIXED,
				fixed("1.5"), fixed("2.25"), 96, PRINT_FIXED, fixed("1.5"), 97, PRINT_FIXED,
				fixed("1.5"), fixed("2.25"), 98, PRINT_INT, fixed("-2.5"), 99, PRINT_FIXED,
				fixed("-2.5"), 101, PRINT_FIXED, fixed("2.25"), 103, PRINT_FIXED,
				36, "a", 36, "b", 114, 116, PRINT, 36, "a", 36, "b", 115, PRINT_INT,
				117, 0, 0, 0, 9, 4, "@vars", 2,
				":data", "hi", 0,
				":vars", 1, 1, 36, "loc", 61, 0, 49, 0, PRINT, 2,
				":sub", 1, 2, 36, "sub", PRINT, 2,
				":plain", 36, "plain", PRINT, 3)));
	}

	/**
	 * The first run draws a rectangle over a loaded map; the second covers images, cut regions,
	 * sprites, map cells and keys, checked through printed values and pixels before and after
	 * FIRE.
	 */
	@Test
	public void tileMapDrawsImagesFramedSpritesAndTheMapAndReadsKeys() throws Exception {
		byte[] map = code(ints(0x4D415000, 3, 2), 1, 0, 0, 0, 0, 0);
		start(MIDLET, code(36, "world.map", 36, "", 118, 146, 32, 255, 32, 0, 32, 0, 118, 17,
				32, 0, 32, 0, 32, 4, 32, 4, 118, 21, 118, 20, 36, "shown", PRINT, UNTIL_FIRE, 0), "world.map", map);
		waitFor("CorePlugIn> shown");
		// The 4-by-4 rectangle drawn after colour 255, 0, 0 must show red at pixel 1,1 once call
		// 20 has run.
		assertPixels(new int[][] { { 1, 1, 0xff0000 } });
		pressKey(Canvas.FIRE);
		waitFor("notifyDestroyed");
		// Passed to call 56 as an ISO-8859-1 string, so each byte maps to one char and back
		// unchanged.
		byte[] blue = png(2, 0x0000ff);
		// Printed values: pic is 8 by 8, a missing image gives 0 and the cut region gives 4; call
		// 55 on sprites a and b gives 1, 1 and 0 as b sits at 52,122, then 50,120, then 58,122.
		start(MIDLET, code(118, 16, 36, "pic", 36, "pic.png", 118, 48,
				36, "pic", 118, 49, PRINT_INT, 36, "pic", 118, 50, PRINT_INT, 36, "none", 118, 49, PRINT_INT,
				36, "blue", 36, new String(blue, StandardCharsets.ISO_8859_1), 118, 56,
				36, "blue", 32, 100, 32, 100, 118, 52, 36, "pic", 32, 0, 32, 0, 118, 52,
				36, "cut", 32, 0, 32, 0, 32, 4, 32, 3, 118, 51, 36, "cut", 118, 49, PRINT_INT,
				36, "a", 36, "pic", 118, 53, 36, "a", 32, 50, 32, 120, 118, 54, 36, "a", 32, 1, 118, 57,
				36, "b", 36, "blue", 118, 53, 36, "b", 32, 52, 32, 122, 118, 54,
				36, "a", 36, "b", 118, 55, PRINT_INT, 36, "b", 32, 50, 32, 120, 118, 54,
				36, "a", 36, "b", 118, 55, PRINT_INT, 36, "b", 32, 58, 32, 122, 118, 54,
				36, "a", 36, "b", 118, 55, PRINT_INT, 36, "b", 32, 52, 32, 122, 118, 54,
				36, "world.map", 36, "tiles.til", 118, 146, 36, "red", 36, "red.png", 118, 48,
				32, 2, 36, "red", 118, 144, 32, 2, 32, 1, 32, 2, 118, 147, 32, 2, 32, 1, 118, 148, PRINT_INT,
				32, 0, 32, 160, 32, 24, 32, 16, 118, 149, 32, 8, 32, 0, 118, 150,
				32, 1, 118, 151, PRINT_INT, 32, 169, 118, 152, PRINT_INT, 32, 20, 118, 151, PRINT_INT,
				118, 153, PRINT_INT, 118, 154, PRINT_INT, 118, 155, PRINT_INT, 118, 156, PRINT_INT,
				118, 20, 36, "shown", PRINT, UNTIL_FIRE, 118, 35, PRINT_INT, 118, 80, PRINT_INT,
				32, 5, 32, 4, 32, 16, 32, 16, 118, 145, 118, 153, PRINT_INT, 0),
				"pic.png", png(8, 0x00ff00), "red.png", png(8, 0xff0000),
				"world.map", map,
				"tiles.til", code(ints(0x54494C00, 2, 8, 8), png(8, 0x00ff00, 0x0000ff)));
		waitFor("CorePlugIn> shown");
		// Each drawing is checked inside its placed area and, where white is listed, just past its
		// edge.
		assertPixels(new int[][] { { 7, 7, 0x00ff00 }, { 8, 8, 0xffffff }, { 101, 101, 0x0000ff },
				{ 53, 123, 0x00ff00 }, { 57, 127, 0x00ff00 }, { 53, 129, 0xffffff },
				{ 1, 161, 0x00ff00 }, { 9, 169, 0xff0000 }, { 17, 161, 0xffffff } });
		Canvas canvas = pressKey(Canvas.FIRE);
		// The key code read back after FIRE must equal the emulator canvas's own code for FIRE.
		assertEquals("8,8,0,4,1,1,0,2,1,1,-1,3,2,24,16,shown," + canvas.getKeyCode(Canvas.FIRE) + ",16,5",
				printed(waitFor("notifyDestroyed"), "CorePlugIn> "));
	}

	@Test
	public void plugInCallsPrintPropertiesDrawingScreenDatesAndStrings() throws Exception {
		Object[] dates = new Object[7];
		for (int i = 0; i < 7; i++) {
			// Calls 64 to 70 each print one field of the same long, compared with Calendar's year,
			// month, day, hour and minute for 1000000000123 ms, with 40 seconds and 123
			// milliseconds fixed.
			dates[i] = code(35, 0, 0, 0, 0xE8, 0xD4, 0xA5, 0x10, 0x7B, 118, 64 + i, PRINT_INT);
		}
		// Prints score through call 6 with an empty default; it reads empty until call 7 stores 99
		// and then 100.
		Object[] read = { 36, "score", 36, "", 118, 6, PRINT };
		start(MIDLET, code(118, 0, 118, 3, 32, 50, 118, 2, 118, 3, 80, 83, 25, 32, 50, 69, 20, PRINT_INT,
				118, 4, PRINT_INT, 118, 4, PRINT_INT, 118, 5, 19, PRINT_INT,
				36, "java.version", 36, "", 118, 6, PRINT, read, 36, "score", 36, "", 118, 7, read,
				36, "score", 36, "99", 118, 7, read,
				36, "score", 36, "100", 118, 7, read,
				118, 16, 32, 255, 32, 0, 32, 0, 118, 17, 32, 10, 32, 10, 32, 20, 32, 20, 118, 21,
				32, 40, 32, 10, 32, 20, 32, 20, 118, 22, 32, 0, 32, 0, 32, 255, 118, 17,
				32, 0, 32, 50, 32, 50, 32, 50, 118, 19, 32, 60, 32, 60, 118, 18,
				32, 70, 32, 10, 32, 20, 32, 20, 32, 8, 32, 8, 118, 23, 32, 100, 32, 10, 32, 20, 32, 20, 32, 8, 32, 8, 118, 24,
				32, 10, 32, 70, 32, 20, 32, 20, 32, 0, 33, 1, 104, 118, 25,
				32, 40, 32, 70, 32, 20, 32, 20, 32, 0, 33, 1, 104, 118, 26, 36, "Hi", 32, 70, 32, 70, 118, 27,
				32, 10, 32, 10, 32, 20, 32, 20, 32, 130, 32, 10, 118, 28,
				36, "W", 118, 29, 19, PRINT_INT, 36, "W", 118, 30, 19, PRINT_INT, 118, 31, PRINT_INT, 118, 32, PRINT_INT,
				118, 33, PRINT_INT, 118, 34, 19, PRINT_INT, 118, 35, PRINT_INT, dates,
				36, "HELLO", 32, 2, 118, 96, PRINT, 36, "HELLO", 32, 2, 32, 3, 118, 97, PRINT,
				36, "HELLO", 32, 2, 118, 98, PRINT, 32, 65, 118, 99, PRINT, 32, 42, 118, 100, PRINT,
				36, "HELLO", 118, 101, PRINT_INT, 36, "A", 118, 102, PRINT_INT, 36, " 42 ", 118, 103, PRINT_INT,
				118, 20, 36, "shown", PRINT, UNTIL_FIRE, 0));
		waitFor("CorePlugIn> shown");
		// Expected colours follow the colour calls, red for 255, 0, 0 and blue for 0, 0, 255, with
		// white where the program leaves the screen blank.
		assertPixels(new int[][] { { 15, 15, 0xff0000 }, { 40, 15, 0xff0000 }, { 45, 15, 0xffffff },
				{ 25, 50, 0x0000ff }, { 60, 60, 0x0000ff }, { 80, 20, 0x0000ff }, { 100, 20, 0x0000ff },
				{ 20, 80, 0x0000ff }, { 50, 70, 0x0000ff }, { 50, 80, 0xffffff }, { 135, 15, 0xff0000 } });
		Canvas canvas = pressKey(Canvas.FIRE);
		String[] out = printed(waitFor("notifyDestroyed"), "CorePlugIn> ").split(",", -1);
		// The first three values change from run to run, so out[0] is checked alone and the two
		// call-4 results need only differ.
		assertEquals("1", out[0]);
		assertNotEquals(out[1], out[2]);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(1000000000123L));
		// Screen size must match the canvas, and the date fields are taken from Calendar for the
		// same instant the program used.
		assertEquals("1," + System.getProperty("java.version") + ",,,99,100,1,1," + canvas.getWidth() + ","
				+ canvas.getHeight() + ",1,1,0," + calendar.get(Calendar.YEAR) + "," + (calendar.get(Calendar.MONTH) + 1)
				+ "," + calendar.get(Calendar.DAY_OF_MONTH) + "," + calendar.get(Calendar.HOUR_OF_DAY) + ","
				+ calendar.get(Calendar.MINUTE) + ",40,123,HE,ELL,LO,A,42,5,65,42,shown",
				String.join(",", java.util.Arrays.copyOfRange(out, 3, out.length)));
	}
}
