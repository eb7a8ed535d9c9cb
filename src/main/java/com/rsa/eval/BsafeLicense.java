package com.rsa.eval;

/**
 * Command-line check that loads the built-in license key and reports its validity window, serial
 * number and status.
 */
public class BsafeLicense {
	  //
	  // Leading digits of the placeholder license string
	  //
	  private static final String prefixCode =
	          "0962";

	  //
	  // Remaining digits of the placeholder license string
	  //
	  private static final String digitsCode =
	          "23162114060194026143038014018213194214179077073053112249000131092180";

	  //
	  // Placeholder license string; a key equal to it means no license is installed
	  //
	  private static final String fullCode = prefixCode + digitsCode;

	public static void main(String[] args) {
		System.out.println("RSA BSAFE License Utility");
		System.out.println();
		License jep = new License();
		String origLicense = jep.getKeyString();
		// A key equal to the placeholder means nothing is installed, so nothing further is
		// decoded.
		if (origLicense.equals(fullCode)) {
			System.err.println("No license found.");
			return;
		}

		// Must be set before loadLicense, because the hash check is keyed with this package
		// string.
		jep.setProductPkg("EVALUATION-BUILD BSAFE 6.1 06-Nov-2012");
		try {
			jep.loadLicense();
		}
		catch (Exception ex1) {
			System.out.println("Invalid evaluation license found (1).");
			return;
		}

		long tmpVal = jep.getNotBeforeTime();
		tmpVal = tmpVal * 1000;
		java.util.Date s = new java.util.Date(tmpVal);
		// From here on, tmpVal holds the not-after time in milliseconds, and the comparison below
		// relies on it.
		tmpVal = jep.getNotAfterTime();
		tmpVal = tmpVal * 1000;
		java.util.Date e = new java.util.Date(tmpVal);
		System.out.println("License is valid between " + s + " and " + e);
		long sn = jep.getSerialNum();
		System.out.println("License Serial Number is " + sn);
		byte[] status = new byte[1];
		status[0] = 'P';

		try {
			jep.encodeStatus(status);
			java.util.Date t = new java.util.Date();
			long now = t.getTime();
			if (now > tmpVal)
				System.out.println("License has expired");
			else if (now < s.getTime())
				System.out.println("License is not yet active");
			else
				System.out.println("Invalid evaluation license found");
		}
		catch (Exception ex3) {
			System.out.println("Valid evaluation license found");
		}
	}
}
