package com.elrivan.MkII.VM;

/**
 * Fixed-point numbers for the interpreter, carried on the int stack: 16.16, the value times 65536
 * in an int. The functions of opcodes 99 to 113 go through the double value and back to the
 * nearest fixed-point value.
 */
public class ValueOps {

	public static int fromInt(int n) {
		return n << 16;
	}

	/**
	 * Truncates toward zero: -1.5 gives -1.
	 */
	public static int toInt(int v) {
		return v / 65536;
	}

	/**
	 * Rounded to at most 4 decimal places, without trailing zeros: "1.5", "-0.25", "3".
	 */
	public static String format(int v) {
		long t = ((long)v * 10000 + (v < 0 ? -32768 : 32768)) / 65536;
		StringBuffer sb = new StringBuffer();
		if (t < 0) {
			sb.append('-');
			t = -t;
		}
		sb.append(t / 10000);
		int frac = (int)(t % 10000);
		if (frac != 0) {
			String digits = Integer.toString(10000 + frac).substring(1);
			int end = digits.length();
			while (digits.charAt(end - 1) == '0') {
				end--;
			}
			sb.append('.').append(digits.substring(0, end));
		}
		return sb.toString();
	}

	/**
	 * Takes an optional '-', digits, and an optional '.' followed by digits. Anything else, or a
	 * value out of range, throws NumberFormatException.
	 */
	public static int parse(String s) {
		int i = s.startsWith("-") ? 1 : 0;
		int digits = 0;
		int point = -1;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.' && point == -1 && digits > 0) {
				point = i;
			} else if (c >= '0' && c <= '9') {
				digits++;
			} else {
				throw new NumberFormatException(s);
			}
		}
		if (digits == 0 || point == s.length() - 1) {
			throw new NumberFormatException(s);
		}
		long v = Math.round(Double.parseDouble(s) * 65536.0);
		if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
			throw new NumberFormatException(s);
		}
		return (int)v;
	}

	public static int add(int n, int m) {
		return n + m;
	}

	public static int subtract(int n, int m) {
		return n - m;
	}

	public static int multiply(int n, int m) {
		return (int)(((long)n * m) >> 16);
	}

	public static int divide(int n, int m) {
		if (m == 0) {
			throw new VMException(1);
		}
		return (int)(((long)n << 16) / m);
	}

	public static int remainder(int n, int m) {
		return n % m;
	}

	public static int negate(int n) {
		return -n;
	}

	/**
	 * -1, 0 or 1, as opcode 69 compares ints.
	 */
	public static int compare(int n, int m) {
		return (n < m) ? -1 : ((n > m) ? 1 : 0);
	}

	private static double toDouble(int v) {
		return v / 65536.0;
	}

	private static int fromDouble(double d) {
		return (int)Math.round(d * 65536.0);
	}

	// ABS
	public static int abs(int v) {
		return fromDouble(Math.abs(toDouble(v)));
	}

	// SGN: -1, 0 or 1 as a value
	public static int sign(int v) {
		return fromDouble(Math.signum(toDouble(v)));
	}

	// INT: the largest whole value not above x
	public static int floor(int v) {
		return fromDouble(Math.floor(toDouble(v)));
	}

	// FRAC: x - INT x
	public static int frac(int v) {
		return fromDouble(toDouble(v) - Math.floor(toDouble(v)));
	}

	// SQR: square root
	public static int sqrt(int v) {
		return fromDouble(Math.sqrt(toDouble(v)));
	}

	// SIN, in radians
	public static int sin(int v) {
		return fromDouble(Math.sin(toDouble(v)));
	}

	// COS, in radians
	public static int cos(int v) {
		return fromDouble(Math.cos(toDouble(v)));
	}

	// TAN, in radians
	public static int tan(int v) {
		return fromDouble(Math.tan(toDouble(v)));
	}

	// ASN: arc sine, in radians
	public static int asin(int v) {
		return fromDouble(Math.asin(toDouble(v)));
	}

	// ACS: arc cosine, in radians
	public static int acos(int v) {
		return fromDouble(Math.acos(toDouble(v)));
	}

	// ATN: arc tangent, in radians
	public static int atan(int v) {
		return fromDouble(Math.atan(toDouble(v)));
	}

	// EXP: e to the power x
	public static int exp(int v) {
		return fromDouble(Math.exp(toDouble(v)));
	}

	// LOG: natural logarithm
	public static int log(int v) {
		return fromDouble(Math.log(toDouble(v)));
	}

	// DEG: radians to degrees
	public static int toDegrees(int v) {
		return fromDouble(Math.toDegrees(toDouble(v)));
	}

	// RAD: degrees to radians
	public static int toRadians(int v) {
		return fromDouble(Math.toRadians(toDouble(v)));
	}
}
