/*
 * Runs one program of thirteen trapped calls and checks the error number each one prints. It uses
 * two resources: world.map, a 1 by 1 map, and bad.map, which starts with the header that tiles.til
 * uses in MidletTest.
 */
package com.elrivan.MkII.Midlet;

import static com.elrivan.MkII.Emulator.*;
import static com.elrivan.MkII.Midlet.MidletTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * CorePlugIn's error codes, each trapped in turn in one program and read back with GETERR.
 */
public class CorePlugInTest {

	/**
	 * Sets a trap that jumps to the label just past the call, where GETERR prints the number; a
	 * call that raised no error would print 0. Adding n to the names keeps each label unique,
	 * since code() keeps one address per name.
	 */
	static Object[] trapped(int n, Object... call) {
		return new Object[] { 0x13, "@t" + n, call, ":t" + n, 0x14, PRINT_INT };
	}

	@Test
	public void errorsOfStringsSpritesImagesAndTheTileMap() throws Exception {
		// VAL of "x" gives 7, and after that each pair of calls shares one number, from 256 to
		// 261.
		assertEquals("7,256,256,257,257,258,258,259,259,260,260,261,261", run(code(
				trapped(1, 0x26, "x", 0x7F, 103),
				trapped(2, 0x26, "ghost", 0x22, 0, 0x22, 0, 0x7F, 54),
				trapped(3, 0x26, "ghost", 0x26, "ghost", 0x7F, 55),
				trapped(4, 0x26, "s", 0x26, "noimg", 0x7F, 53),
				trapped(5, 0x22, 1, 0x26, "noimg", 0x7F, 144),
				trapped(6, 0x22, 0, 0x22, 0, 0x22, 1, 0x7F, 147),
				trapped(7, 0x22, 0, 0x22, 0, 0x7F, 148),
				trapped(8, 0x23, 1, 0, 0x26, "", 0x7F, 144),
				trapped(9, 0x22, 2, 0x22, 2, 0x22, 8, 0x22, 8, 0x7F, 145, 0x22, 0, 0x22, 0, 0x23, 1, 0, 0x7F, 147),
				trapped(10, 0x26, "missing.map", 0x26, "", 0x7F, 146),
				trapped(11, 0x26, "bad.map", 0x26, "", 0x7F, 146),
				trapped(12, 0x26, "world.map", 0x26, "missing.til", 0x7F, 146),
				trapped(13, 0x26, "world.map", 0x26, "bad.map", 0x7F, 146), 0x00),
				"world.map", code(ints(0x4D415000, 1, 1), 0), "bad.map", ints(0x54494C00, 1, 1)));
	}
}
