/*
 * Checks the 16.16 helpers of ValueOps directly, with expected values worked from the raw ints.
 */
package com.elrivan.MkII.VM;

import static com.elrivan.MkII.VM.ValueOps.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ValueOpsTest {

	@Test
	public void wholeValuesConvertAndTruncateTowardZero() {
		assertEquals(3 << 16, fromInt(3));
		assertEquals(-1, toInt(parse("-1.5")));
		assertEquals(1, toInt(parse("1.99")));
		// -32768 is the lowest whole value, since -32768 << 16 is Integer.MIN_VALUE.
		assertEquals(-32768, toInt(fromInt(-32768)));
	}

	@Test
	public void formatRoundsToFourPlacesWithoutTrailingZeros() {
		assertEquals("1.5", format(98304));
		assertEquals("-0.25", format(-16384));
		assertEquals("3", format(fromInt(3)));
		// 1/3 divides to 21845; format computes (218450000 + 32768) / 65536 = 3333, so four places
		// show 0.3333.
		assertEquals("0.3333", format(divide(fromInt(1), fromInt(3))));
		assertEquals("0.6667", format(divide(fromInt(2), fromInt(3))));
		assertEquals("-0.6667", format(divide(fromInt(-2), fromInt(3))));
		// -1 is -1/65536: (-10000 - 32768) / 65536 truncates to 0, and no minus sign is kept for
		// 0.
		assertEquals("0", format(-1));
		// (655350000 + 32768) / 65536 = 10000, which rounds up to the whole 1.
		assertEquals("1", format(65535));
	}

	@Test
	public void parseTakesSignDigitsAndFractionToTheNearestValue() {
		assertEquals(98304, parse("1.5"));
		assertEquals(-16384, parse("-0.25"));
		assertEquals(fromInt(12), parse("12"));
		// 0.1 times 65536 is 6553.6, rounded to 6554.
		assertEquals(6554, parse("0.1"));
		// 40000 passes the character checks, but 40000 times 65536 exceeds Integer.MAX_VALUE.
		for (String bad : new String[] { "", "-", "1.", ".5", "1.2.3", "+1", "1e3", "x", "40000" }) {
			try {
				parse(bad);
				fail(bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void arithmeticKeepsTheFixedPoint() {
		assertEquals(parse("3.375"), multiply(parse("1.5"), parse("2.25")));
		assertEquals(parse("-3.375"), multiply(parse("-1.5"), parse("2.25")));
		assertEquals(parse("0.75"), divide(parse("1.5"), fromInt(2)));
		// remainder works on the raw ints: 163840 % 65536 is 32768, which is 0.5.
		assertEquals(parse("0.5"), remainder(parse("2.5"), fromInt(1)));
		assertEquals(parse("-1.5"), negate(parse("1.5")));
		assertEquals(parse("3.75"), add(parse("1.5"), parse("2.25")));
		assertEquals(parse("-0.75"), subtract(parse("1.5"), parse("2.25")));
		assertEquals(1, compare(fromInt(2), fromInt(-3)));
		assertEquals(0, compare(7, 7));
		try {
			divide(fromInt(1), 0);
			fail();
		} catch (VMException e) {
			assertEquals(1, e.code);
		}
	}

	@Test
	public void functionsGoThroughTheDoubleValue() {
		assertEquals("2.5", format(abs(parse("-2.5"))));
		assertEquals("-1", format(sign(parse("-0.5"))));
		assertEquals("0", format(sign(0)));
		assertEquals("-3", format(floor(parse("-2.5"))));
		// frac(-2.5) is -2.5 minus the floor -3, giving 0.5.
		assertEquals("0.5", format(frac(parse("-2.5"))));
		assertEquals("1.5", format(sqrt(parse("2.25"))));
		assertEquals("1", format(sin(parse("1.5708"))));
		assertEquals("1", format(cos(0)));
		assertEquals("1", format(tan(parse("0.7854"))));
		assertEquals("1.5708", format(asin(fromInt(1))));
		assertEquals("0", format(acos(fromInt(1))));
		assertEquals("0.7854", format(atan(fromInt(1))));
		assertEquals("2.7183", format(exp(fromInt(1))));
		assertEquals("1", format(log(parse("2.7183"))));
		assertEquals("57.2958", format(toDegrees(fromInt(1))));
		assertEquals("3.1416", format(toRadians(fromInt(180))));
	}
}
