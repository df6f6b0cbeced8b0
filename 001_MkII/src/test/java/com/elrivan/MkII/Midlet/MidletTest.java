/*
 * Runs the MIDlet in the emulator on programs assembled with code(), where 0x7F and a number make
 * a system call. Each test checks what the program printed with the "CorePlugIn> " prefix, the
 * text of the error Alert, or canvas pixels. A program whose screen is inspected ends in
 * UNTIL_KEY, and FIRE lets it finish once the checks are done. Each start clears the log, so
 * waitFor sees only the latest run.
 */
package com.elrivan.MkII.Midlet;

import static com.elrivan.MkII.Emulator.*;
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * 001_MkII's MIDlet at work: each test writes an Autorun.bas and runs it in the MIDlet as the
 * emulator starts it.
 */
public class MidletTest {

	static final String MIDLET = "com.elrivan.MkII.Midlet.Midlet";
	/**
	 * System call 1 prints the top string, which run and printed read back by its prefix.
	 */
	static final byte[] PRINT = code(0x7F, 1);
	/**
	 * Call 100 first turns the top int into its decimal text, so ints print like strings.
	 */
	static final byte[] PRINT_INT = code(0x7F, 100, 0x7F, 1);
	/** Sleeps 20 ms until a key is down. */
	static final Object[] UNTIL_KEY = { ":wait", 0x22, 20, 0x7F, 2, 0x7F, 35, 0x04, "@wait" };

	/** Runs the program until it ends, and returns what it printed. */
	static String run(byte[] program, Object... resources) throws Exception {
		start(MIDLET, program, resources);
		// Waits for notifyDestroyed, so the program must end by itself within ten seconds.
		return printed(waitFor("notifyDestroyed"), "CorePlugIn> ");
	}

	static String error(byte[] program, Object... resources) throws Exception {
		start(MIDLET, program, resources);
		// Returns the message of the Alert that an untrapped error shows, such as "BASIC Error:
		// 1".
		return ((Alert) waitForScreen(Alert.class)).getString();
	}

	@Test
	public void startRunsAutorunWithTheModulesAndCloses() throws Exception {
		assertEquals("started", run(code(0x01, 0, 0x26, "started", PRINT, 0x00)));
		start(MIDLET, code(0x26, "started", PRINT, UNTIL_KEY, 0x00));
		waitFor("started");
		// The program waits in UNTIL_KEY across the pause and resume, and it still prints and ends
		// once FIRE is pressed.
		pauseAndResume();
		pressKey(Canvas.FIRE);
		assertEquals("started", printed(waitFor("notifyDestroyed"), "CorePlugIn> "));
	}

	@Test
	public void errorsShowInAnAlert() throws Exception {
		assertEquals("BASIC Error: 1", error(code(0x22, 1, 0x22, 0, 0x57, 0x00)));
		assertEquals("Initialisation failed", error(code(0x00), "Modules.dat",
				code(0, 0, 0, 1, 0, "com.elrivan.MkII.Midlet.NoPlugIn")));
	}

	@Test
	public void exitCommandAsksAndNoReturnsYesQuits() throws Exception {
		// The loop only sleeps, so answering Yes in the Exit list is what ends this run.
		start(MIDLET, code(0x26, "running", PRINT, ":loop", 0x22, 20, 0x7F, 2, 0x10, "@loop"));
		waitFor("running");
		exitNoThenYes();
	}

	@Test
	public void controlFlowCallsJumpsAndTests() throws Exception {
		// Any branch that goes the wrong way reaches a copy of bad and adds "bad" to the output.
		byte[] bad = code(0x26, "bad", PRINT);
		// The first row gives 0x04 to 0x09 the values 0, 1, -1, 0, 1 and 0, which each one jumps
		// on. The second row gives them 1, 0, 0, 1, 0 and -1, which each one falls through on.
		// 0x0A to 0x0F push 1 for the same tests on 0, 5, -1, 0, 1 and 0, giving the six printed
		// 1s.
		assertEquals("sub,plain,1,1,1,1,1,1,done", run(code(
				0x01, 1, 0x03, "@sub", 0x11, "@plain",
				0x22, 0, 0x04, "@a", bad, ":a", 0x22, 1, 0x05, "@b", bad, ":b",
				0x24, 255, 255, 255, 255, 0x06, "@c", bad, ":c", 0x22, 0, 0x07, "@d", bad, ":d",
				0x22, 1, 0x08, "@e", bad, ":e", 0x22, 0, 0x09, "@f", bad, ":f",
				0x22, 1, 0x04, "@g", 0x22, 0, 0x05, "@g", 0x22, 0, 0x06, "@g",
				0x22, 1, 0x07, "@g", 0x22, 0, 0x08, "@g", 0x24, 255, 255, 255, 255, 0x09, "@g",
				0x22, 0, 0x0A, PRINT_INT, 0x22, 5, 0x0B, PRINT_INT, 0x24, 255, 255, 255, 255, 0x0C, PRINT_INT,
				0x22, 0, 0x0D, PRINT_INT, 0x22, 1, 0x0E, PRINT_INT, 0x22, 0, 0x0F, PRINT_INT,
				0x10, "@end", ":g", bad, ":end", 0x26, "done", PRINT, 0x02,
				":sub", 0x01, 2, 0x26, "sub", PRINT, 0x02,
				":plain", 0x26, "plain", PRINT, 0x12)));
	}

	@Test
	public void literalsConversionsStackArithmeticAndStrings() throws Exception {
		byte[] toInt = code(0x21, PRINT_INT);
		// 0x23 joins 1 and 44 into 1*256+44 = 300, 0x24 reads four bytes as -2, and 0x25 reads
		// eight bytes whose int is 5. 10 and 3 give 7 under 0x55, but -7 when 0x51 comes first. 7
		// and 2 give 3 under 0x57 and 1 under 0x58.
		assertEquals("300,-2,5,7,-7,36,3,1,8,14,6,-6,1,-1,1,49,-3,12,3,-1,abcd,-1", run(code(
				0x23, 1, 44, PRINT_INT, 0x24, 255, 255, 255, 254, PRINT_INT,
				0x25, 0, 0, 0, 1, 0, 0, 0, 5, toInt,
				0x22, 10, 0x22, 3, 0x55, PRINT_INT, 0x22, 10, 0x22, 3, 0x51, 0x55, PRINT_INT,
				0x22, 6, 0x52, 0x56, PRINT_INT, 0x22, 7, 0x22, 2, 0x57, PRINT_INT,
				0x22, 7, 0x22, 2, 0x58, PRINT_INT, 0x22, 12, 0x22, 10, 0x59, PRINT_INT,
				0x22, 12, 0x22, 10, 0x5A, PRINT_INT, 0x22, 12, 0x22, 10, 0x5B, PRINT_INT,
				0x22, 6, 0x5C, PRINT_INT, 0x22, 0, 0x5D, PRINT_INT, 0x22, 3, 0x22, 5, 0x53, PRINT_INT,
				0x22, 1, 0x22, 2, 0x50, PRINT_INT,
				0x22, 7, 0x20, 0x62, 0x66, toInt, 0x22, 2, 0x20, 0x22, 5, 0x20, 0x65, toInt,
				0x22, 24, 0x20, 0x22, 2, 0x20, 0x67, toInt, 0x22, 5, 0x20, 0x22, 3, 0x20, 0x61, 0x68, toInt,
				0x22, 3, 0x20, 0x22, 5, 0x20, 0x63, PRINT_INT,
				0x26, "ab", 0x26, "cd", 0x74, PRINT, 0x26, "a", 0x26, "b", 0x73, PRINT_INT, 0x00)));
		assertEquals("BASIC Error: 1", error(code(0x22, 1, 0x20, 0x22, 0, 0x20, 0x67, 0x00)));
	}

	@Test
	public void globalAndLocalVariablesAndArrays() throws Exception {
		// 0x34 and 0x30 store and read 5 in slot 0. In sub, 0x31 reads its own slot 0 as 0 until
		// 0x35 stores 4 there. String slot 3, which sub never stores into, prints empty, hence the
		// trailing comma.
		assertEquals("5,9,8,6,0,4,loc,el,", run(code(
				0x01, 4, 0x22, 5, 0x34, 0, 0x30, 0, PRINT_INT,
				0x22, 4, 0x27, 1, 0x22, 9, 0x22, 2, 0x36, 1, 0x22, 2, 0x32, 1, PRINT_INT,
				0x22, 8, 0x20, 0x3C, 2, 0x38, 2, 0x21, PRINT_INT,
				0x22, 3, 0x28, 3, 0x22, 6, 0x20, 0x22, 1, 0x3E, 3, 0x22, 1, 0x3A, 3, 0x21, PRINT_INT,
				0x03, "@sub", 0x02,
				":sub", 0x01, 6, 0x31, 0, PRINT_INT, 0x22, 4, 0x35, 0, 0x31, 0, PRINT_INT,
				0x26, "loc", 0x45, 1, 0x41, 1, PRINT,
				0x22, 2, 0x2C, 2, 0x26, "el", 0x22, 1, 0x47, 2, 0x22, 1, 0x43, 2, PRINT,
				0x41, 3, PRINT, 0x02)));
	}

	@Test
	public void dataReadsIntLongAndString() throws Exception {
		// code() writes each data item as a length byte and its characters. The int read gives 42
		// from " 42 ", the long read gives 7, and the string read gives hi.
		byte[] data = code(0x15, "@data", 0x2D, PRINT_INT, 0x2E, 0x21, PRINT_INT, 0x2F, PRINT, 0x00,
				":data", " 42 ", "7", "hi", 0);
		assertEquals("42,7,hi", run(data));
	}

	@Test
	public void trapCatchesOneErrorAndGeterrReadsIt() throws Exception {
		// The handler prints GETERR, which is 1, then divides by zero again. The trap has been
		// used, so the second error reaches the Alert.
		assertEquals("BASIC Error: 1", error(code(0x13, "@handler", 0x7E, 0, 0, 0, 9,
				0x22, 1, 0x22, 0, 0x57, 0x00,
				":handler", 0x14, PRINT_INT, 0x22, 1, 0x22, 0, 0x57, 0x00)));
		assertTrue(waitFor("CorePlugIn> 1").contains("TRAP not set> errorNumber=1"));
	}

	@Test
	public void systemCallsGoToTheHandlersAndAnUnhandledOneIsError6() throws Exception {
		// Call 0 is taken and does nothing, so "handled" prints before call 200, which no handler
		// takes, shows error 6.
		assertEquals("BASIC Error: 6", error(code(0x7F, 0, 0x26, "handled", PRINT, 0x7F, 200, 0x00)));
		String log = waitFor("Unsupported System Call: 200");
		assertEquals("handled", printed(log, "CorePlugIn> "));
	}

	@Test
	public void printSleepTimeRandomAndFreeMemory() throws Exception {
		// The time elapsed across a 50 ms sleep, compared with 50, must be at least 0, printing 1.
		// Two random calls must differ, and free memory must be above 0.
		String[] lines = run(code(0x7F, 3, 0x22, 50, 0x7F, 2, 0x7F, 3, 0x61, 0x65, 0x21, 0x22, 50, 0x53, 0x0F, PRINT_INT,
				0x7F, 4, PRINT_INT, 0x7F, 4, PRINT_INT, 0x7F, 5, 0x0E, PRINT_INT, 0x00)).split(",");
		assertEquals("1", lines[0]);
		assertNotEquals(lines[1], lines[2]);
		assertEquals("1", lines[3]);
	}

	@Test
	public void propertiesReadSystemThenRecordStoreAndWrite() throws Exception {
		byte[] read = code(0x26, "score", 0x26, "", 0x7F, 6, PRINT);
		// score is not a system property and starts with no store, so it reads "". After that,
		// each write sets what the next read returns: "", then 99, then 100.
		assertEquals(System.getProperty("java.version") + ",,,99,100", run(code(
				0x26, "java.version", 0x26, "", 0x7F, 6, PRINT, read, 0x26, "score", 0x26, "", 0x7F, 7, read,
				0x26, "score", 0x26, "99", 0x7F, 7, read, 0x26, "score", 0x26, "100", 0x7F, 7, read, 0x00)));
	}

	@Test
	public void drawingShowsOnTheCanvas() throws Exception {
		start(MIDLET, code(0x7F, 16,
				0x22, 255, 0x22, 0, 0x22, 0, 0x7F, 17, 0x22, 10, 0x22, 10, 0x22, 20, 0x22, 20, 0x7F, 21,
				0x22, 40, 0x22, 10, 0x22, 20, 0x22, 20, 0x7F, 22, 0x22, 0, 0x22, 0, 0x22, 255, 0x7F, 17,
				0x22, 0, 0x22, 50, 0x22, 50, 0x22, 50, 0x7F, 19, 0x22, 60, 0x22, 60, 0x7F, 18,
				0x22, 70, 0x22, 10, 0x22, 20, 0x22, 20, 0x22, 8, 0x22, 8, 0x7F, 23,
				0x22, 100, 0x22, 10, 0x22, 20, 0x22, 20, 0x22, 8, 0x22, 8, 0x7F, 24,
				0x22, 10, 0x22, 70, 0x22, 20, 0x22, 20, 0x22, 0, 0x23, 1, 104, 0x7F, 25,
				0x22, 40, 0x22, 70, 0x22, 20, 0x22, 20, 0x22, 0, 0x23, 1, 104, 0x7F, 26,
				0x26, "Hi", 0x22, 70, 0x22, 70, 0x7F, 27,
				0x22, 10, 0x22, 10, 0x22, 20, 0x22, 20, 0x22, 130, 0x22, 10, 0x7F, 28,
				0x7F, 20, 0x26, "drawn", PRINT, UNTIL_KEY, 0x00));
		waitFor("drawn");
		// Red fills the square at 10,10 and outlines the one at 40,10. Blue marks the line at y
		// 50, the pixel at 60,60, both rounded rectangles and both arcs; their 0x23, 1, 104 is
		// 1*256+104 = 360 degrees. Call 28 copies the red square to 130,10, so 135,15 reads red.
		assertPixels(new int[][] { { 15, 15, 0xff0000 }, { 40, 15, 0xff0000 }, { 45, 15, 0xffffff },
				{ 25, 50, 0x0000ff }, { 60, 60, 0x0000ff }, { 80, 20, 0x0000ff }, { 100, 20, 0x0000ff },
				{ 20, 80, 0x0000ff }, { 50, 70, 0x0000ff }, { 50, 80, 0xffffff }, { 135, 15, 0xff0000 } });
		// Where the glyphs of "Hi" fall depends on the font, so any blue pixel in the 10 by 10 box
		// is enough.
		boolean text = false;
		for (int x = 70; x < 80; x++) {
			for (int y = 70; y < 80; y++) {
				text |= pixel(x, y) == 0x0000ff;
			}
		}
		assertTrue(text);
		pressKey(Canvas.FIRE);
		waitFor("notifyDestroyed");
	}

	@Test
	public void textAndScreenSizesColoursAndKeys() throws Exception {
		start(MIDLET, code(0x26, "W", 0x7F, 29, 0x0E, PRINT_INT, 0x26, "W", 0x7F, 30, 0x0E, PRINT_INT,
				0x7F, 31, PRINT_INT, 0x7F, 32, PRINT_INT, 0x7F, 33, PRINT_INT, 0x7F, 34, 0x0E, PRINT_INT,
				UNTIL_KEY, 0x7F, 35, PRINT_INT, 0x7F, 80, PRINT_INT, 0x7F, 81, PRINT_INT, 0x7F, 88, PRINT_INT, 0x00));
		Canvas canvas = pressKey(Canvas.FIRE);
		// After FIRE, call 35 reads FIRE's key code and call 80 reads 16, while calls 81 and 88
		// read 0.
		assertEquals("1,1," + canvas.getWidth() + "," + canvas.getHeight() + ",1,1,"
				+ canvas.getKeyCode(Canvas.FIRE) + ",16,0,0", printed(waitFor("notifyDestroyed"), "CorePlugIn> "));
	}

	@Test
	public void imagesAndSpritesDrawOnPaint() throws Exception {
		start(MIDLET, code(0x26, "pic", 0x26, "pic.png", 0x7F, 48,
				0x26, "pic", 0x7F, 49, PRINT_INT, 0x26, "pic", 0x7F, 50, PRINT_INT, 0x26, "none", 0x7F, 49, PRINT_INT,
				0x26, "pic", 0x22, 0, 0x22, 0, 0x7F, 52,
				0x26, "cut", 0x22, 0, 0x22, 0, 0x22, 4, 0x22, 3, 0x7F, 51, 0x26, "cut", 0x7F, 49, PRINT_INT,
				0x26, "a", 0x26, "pic", 0x7F, 53, 0x26, "a", 0x22, 50, 0x22, 50, 0x7F, 54,
				0x26, "b", 0x26, "cut", 0x7F, 53, 0x26, "b", 0x22, 52, 0x22, 52, 0x7F, 54,
				0x26, "a", 0x26, "b", 0x7F, 55, PRINT_INT, 0x26, "b", 0x22, 50, 0x22, 50, 0x7F, 54,
				0x26, "a", 0x26, "b", 0x7F, 55, PRINT_INT, 0x26, "b", 0x22, 58, 0x22, 52, 0x7F, 54,
				0x26, "a", 0x26, "b", 0x7F, 55, PRINT_INT, 0x7F, 20, 0x26, "shown", PRINT, UNTIL_KEY, 0x00),
				"pic.png", png(8, 0xff0000));
		waitFor("shown");
		// pic is 8 by 8 and red at 0,0, so 8,8 stays white. Sprite a at 50,50 covers 57,57, and b,
		// the 4 by 3 capture, covers 61,54 once moved to 58,52.
		assertPixels(new int[][] { { 7, 7, 0xff0000 }, { 8, 8, 0xffffff }, { 57, 57, 0xff0000 },
				{ 61, 54, 0xff0000 } });
		pressKey(Canvas.FIRE);
		// The collision check reads 1 with b at 52,52 and at 50,50, and 0 at 58,52, where b starts
		// just right of a's last column, 57.
		assertEquals("8,8,0,4,1,1,0,shown", printed(waitFor("notifyDestroyed"), "CorePlugIn> "));
	}

	@Test
	public void dateFieldsAndStringFunctions() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(1000000000123L));
		String expected = "";
		for (int field : new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
				Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
			expected += (calendar.get(field) + (field == Calendar.MONTH ? 1 : 0)) + ",";
		}
		Object[] dates = new Object[7];
		for (int i = 0; i < 7; i++) {
			// The eight bytes make 0xE8D4A5107B, the 1000000000123 ms the Calendar is set to, and
			// calls 64 to 70 each read one field.
			dates[i] = code(0x25, 0, 0, 0, 0xE8, 0xD4, 0xA5, 0x10, 0x7B, 0x7F, 64 + i, PRINT_INT);
		}
		// MID from position 6 of the five-letter HELLO ends the run with error 5, after LEFT, MID,
		// RIGHT, CHR, STR, LEN, ASC and VAL have printed.
		assertEquals("BASIC Error: 5", error(code(dates,
				0x26, "HELLO", 0x22, 2, 0x7F, 96, PRINT, 0x26, "HELLO", 0x22, 2, 0x22, 3, 0x7F, 97, PRINT,
				0x26, "HELLO", 0x22, 2, 0x7F, 98, PRINT, 0x22, 65, 0x7F, 99, PRINT, 0x22, 42, 0x7F, 100, PRINT,
				0x26, "HELLO", 0x7F, 101, PRINT_INT, 0x26, "A", 0x7F, 102, PRINT_INT,
				0x26, " 42 ", 0x7F, 103, PRINT_INT, 0x26, "HELLO", 0x22, 6, 0x22, 1, 0x7F, 97, PRINT, 0x00)));
		assertEquals(expected + "HE,ELL,LO,A,42,5,65,42",
				printed(waitFor("TRAP not set> errorNumber=5"), "CorePlugIn> "));
	}

	@Test
	public void tileMapLoadsCellsScrollsAndDraws() throws Exception {
		// A 3 by 2 map follows its header ints, with cells 1,0,0 and 0,0,0. Even with no tile
		// sheet named, the red rectangle still shows at 1,1.
		byte[] map = code(ints(0x4D415000, 3, 2), 1, 0, 0, 0, 0, 0);
		start(MIDLET, code(0x26, "world.map", 0x26, "", 0x7F, 146, 0x22, 255, 0x22, 0, 0x22, 0, 0x7F, 17,
				0x22, 0, 0x22, 0, 0x22, 4, 0x22, 4, 0x7F, 21, 0x7F, 20, 0x26, "shown", PRINT, UNTIL_KEY, 0x00),
				"world.map", map);
		waitFor("shown");
		assertPixels(new int[][] { { 1, 1, 0xff0000 } });
		pressKey(Canvas.FIRE);
		waitFor("notifyDestroyed");
		start(MIDLET, code(0x26, "world.map", 0x26, "tiles.til", 0x7F, 146,
				0x26, "red", 0x26, "red.png", 0x7F, 48, 0x22, 2, 0x26, "red", 0x7F, 144,
				0x22, 2, 0x22, 1, 0x22, 2, 0x7F, 147, 0x22, 2, 0x22, 1, 0x7F, 148, PRINT_INT,
				0x22, 0, 0x22, 0, 0x22, 0, 0x7F, 148, PRINT_INT,
				0x22, 0, 0x22, 0, 0x22, 24, 0x22, 16, 0x7F, 149, 0x22, 8, 0x22, 0, 0x7F, 150,
				0x22, 1, 0x7F, 151, PRINT_INT, 0x22, 9, 0x7F, 152, PRINT_INT, 0x22, 20, 0x7F, 151, PRINT_INT,
				0x7F, 153, PRINT_INT, 0x7F, 154, PRINT_INT, 0x7F, 155, PRINT_INT, 0x7F, 156, PRINT_INT,
				0x7F, 20, 0x26, "shown", PRINT, UNTIL_KEY,
				0x22, 5, 0x22, 4, 0x22, 16, 0x22, 16, 0x7F, 145, 0x7F, 153, PRINT_INT, 0x00),
				"world.map", map, "red.png", png(8, 0xff0000),
				"tiles.til", code(ints(0x54494C00, 2, 8, 8), png(8, 0x00ff00, 0x0000ff)));
		waitFor("shown");
		// With the map scrolled to x 8, screen 1,1 is column 1 of row 0, a 0 cell drawn green. 9,9
		// is the cell set to 2, drawn from red.png. 17,1 is map x 25, past the three columns, so
		// it stays white.
		assertPixels(new int[][] { { 1, 1, 0x00ff00 }, { 9, 9, 0xff0000 }, { 17, 1, 0xffffff } });
		pressKey(Canvas.FIRE);
		// The column at x 1 is (1+8)/8 = 1 and the row at y 9 is 1. x 20 is map x 28, which is
		// column 3, past the map, so it gives -1. 24 and 16 are 3*8 and 2*8, and the final 5 is
		// the column count after 5 by 4 is set.
		assertEquals("2,1,1,1,-1,3,2,24,16,shown,5", printed(waitFor("notifyDestroyed"), "CorePlugIn> "));
	}
}
