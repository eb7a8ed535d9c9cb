package com.rsa.eval;

final class ByteUtils {

	private static boolean debug;

	static void setDebug(boolean debug) {
		ByteUtils.debug = debug;
	}

	static char[] toChars(final byte[] bytes, final int len) {
		char[] buf = new char[len];
		for (int i = 0; i < len; i++) {
			// Masks each value to 0..255, and len must not exceed bytes.length.
			buf[i] = (char) (bytes[i] & 255);
		}
		return buf;
	}

	static String byteToPaddedString(byte b, int len) {
		int i = b;
		// Treats the byte as unsigned, so -1 becomes 255, then left-pads to len without ever
		// cutting a longer string.
		if (b < 0)
			i = 256 + b;
		String s = Integer.toString(i);
		while (s.length() < len) {
			s = "0".concat(s);
		}
		return s;
	}

	static String charToPaddedString(char c, int len) {
		String s = Integer.toString(c);
		while (s.length() < len) {
			s = "0".concat(s);
		}
		return s;
	}

	/**
	 * Reads 12 digits as four 3-digit base-256 groups, least significant first: "001002000000"
	 * gives 1 + 2 * 256 = 513. The last factor is long because 255 * 0x1000000 exceeds int.
	 */
	static long parseEncodedLong(String input) {
		String group1 = input.substring(0, 3);
		String group2 = input.substring(3, 6);
		String group3 = input.substring(6, 9);
		String group4 = input.substring(9, 12);
		return Integer.parseInt(group1) +
		        Integer.parseInt(group2) * 0x100 +
		        Integer.parseInt(group3) * 0x10000 +
		        Integer.parseInt(group4) * 0x1000000L;
	}

	/**
	 * Inverse of longToChars for chars in 0..255.
	 */
	static long charsToLong(final char[] chars) { // assumes chars has a length of 4
		return (long) chars[0] +
		        chars[1] * 0x100 +
		        chars[2] * 0x10000 +
		        (long) chars[3] * 0x1000000;
	}

	static byte charToByte(final char c) {
		return (byte) (c & 255);
	}

	/**
	 * Little-endian unsigned 32-bit read, so offset + 3 must be in range.
	 */
	static long bytesToUnsignedLong(final byte[] bytes, final int offset) { // reads 4 bytes from offset
		long first = bytes[offset], second = bytes[offset + 1];
		long third = bytes[offset + 2], fourth = bytes[offset + 3];

		if (first < 0)
			first += 256;
		if (second < 0)
			second += 256;
		if (third < 0)
			third += 256;
		if (fourth < 0)
			fourth += 256;

		return first + second * 0x100 + third * 0x10000 + fourth * 0x1000000;
	}

	/**
	 * Keeps only the low 32 bits, least significant byte first: 513 gives {1, 2, 0, 0}.
	 */
	static char[] longToChars(final long v) throws Exception {
		char[] chars = new char[4];
		if (debug)
			System.out.println("long =" + v);

		chars[0] = (char) (v & 255);
		chars[1] = (char) (v >> 8 & 255);
		chars[2] = (char) (v >> 16 & 255);
		chars[3] = (char) (v >> 24 & 255);
		return chars;
	}

	static String trimTrailingSpaces(final String s) {
		int max = s.length() - 1;
		int i = max;
		for (; i > -1; i--) {
			if (s.charAt(i) != ' ') {
				max = i;
				break;
			}
		}
		// Returns null, not an empty string, for an empty or all-space input, and only ' ' is
		// trimmed.
		return i < 0 ? null : s.substring(0, max + 1);
	}
}
