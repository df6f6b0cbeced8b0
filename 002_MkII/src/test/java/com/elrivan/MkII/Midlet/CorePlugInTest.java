/*
 * Runs one BASIC program in the MIDlet whose seventeen failing plug-in calls are each wrapped by
 * trapped, so each error jumps past its call to its label, its code is printed and the run goes
 * on; world.map and bad.map follow the program as resources.
 */
package com.elrivan.MkII.Midlet;

import static com.elrivan.MkII.Emulator.*;
import static com.elrivan.MkII.Midlet.MidletTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The plug-in's and TileMap's error codes, each trapped in turn in one program and read back.
 */
public class CorePlugInTest {

	static Object[] trapped(int n, Object... call) {
		// n keeps each label pair unique; call holds the argument pushes and the failing call.
		return new Object[] { 8, "@t" + n, call, ":t" + n, 21, PRINT_INT };
	}

	@Test
	public void errorsOfStringsSpritesImagesAndTheTileMap() throws Exception {
		// The two codes below 256 come first, then 256 three times and each code up to 262 twice.
		assertEquals("5,7,256,256,256,257,257,258,258,259,259,260,260,261,261,262,262", run(code(
				trapped(1, 36, "HELLO", 32, 9, 32, 1, 118, 97),
				trapped(2, 36, "x", 118, 103),
				trapped(3, 36, "ghost", 32, 0, 32, 0, 118, 54),
				trapped(4, 36, "ghost", 32, 1, 118, 57),
				trapped(5, 36, "ghost", 36, "ghost", 118, 55),
				trapped(6, 36, "s", 36, "noimg", 118, 53),
				trapped(7, 32, 1, 36, "noimg", 118, 144),
				trapped(8, 32, 0, 32, 0, 32, 1, 118, 147),
				trapped(9, 32, 0, 32, 0, 118, 148),
				trapped(10, 33, 1, 0, 36, "", 118, 144),
				trapped(11, 32, 2, 32, 2, 32, 8, 32, 8, 118, 145, 32, 0, 32, 0, 33, 1, 0, 118, 147),
				trapped(12, 36, "missing.map", 36, "", 118, 146),
				trapped(13, 36, "bad.map", 36, "", 118, 146),
				trapped(14, 36, "world.map", 36, "missing.til", 118, 146),
				trapped(15, 36, "world.map", 36, "bad.map", 118, 146),
				trapped(16, 36, "pic", 36, "missing.png", 118, 48),
				trapped(17, 36, "pic", 36, "not an image", 118, 56), 0),
				"world.map", code(ints(0x4D415000, 1, 1), 0), "bad.map", ints(0x54494C00, 1, 1)));
	}
}
