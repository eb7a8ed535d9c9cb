package com.rsa.eval;

import java.util.Date;

final class TimeUtils {

	private static boolean debug;

	static void setDebug(boolean debug) {
		TimeUtils.debug = debug;
	}

	/**
	 * Times in this package are seconds since the epoch, while Date expects milliseconds.
	 */
	static Date toDate(long seconds) {
		Date date = new Date();
		date.setTime(seconds * 1000);
		return date;
	}

	private static final long[] notAfterLabel = new long[] {
	        Long.parseLong("396226883"), Long.parseLong("3283914391"),
	        Long.parseLong("2200713907"), Long.parseLong("1452545074") //
	};

	private static final long[] notBeforeLabel = new long[] {
	        Long.parseLong("3893374428"), Long.parseLong("1217890277"),
	        Long.parseLong("2650444243"), Long.parseLong("2589579192") //
	};

	private static final long[] nowLabel = new long[] {
	        Long.parseLong("188361040"), Long.parseLong("2285968794"),
	        Long.parseLong("2478816072"), Long.parseLong("4166728165") //
	};

	static boolean isWithinValidity(long nBefore, long nAfter) throws Exception {
		Date today = new Date();
		// Current time in seconds (0x3e8 is 1000), to match the license fields.
		long dateNow = today.getTime() / 0x3e8;
		if (debug) {
			System.out.println(
			        CipherHelper.decodeKeyString(nowLabel) + dateNow +
			                CipherHelper.decodeKeyString(notBeforeLabel) +
			                nBefore +
			                CipherHelper.decodeKeyString(notAfterLabel) +
			                nAfter);
		}

		// Both bounds are inclusive, and when nBefore is greater than nAfter this never returns
		// true.
		if (dateNow < nBefore) {
			return false;
		}
		if (dateNow > nAfter) {
			return false;
		}
		return true;
	}
}
