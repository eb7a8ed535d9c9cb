package com.rsa.eval;

/**
 * Holds one license: a validity window in seconds since the epoch, a serial number, a 4-char hash
 * and the decoded LicenseBuffer.
 */
public final class License {

	// Fields
	private boolean debug;
	private long notBefore;
	private long notAfter;
	private long serialNum;
	private char[] hashVal;
	private LicenseBuffer buffer;
	private String productId;
	private String productPkg;
	/**
	 * Starts true and is cleared only when the key fails to decode with the product package.
	 */
	private boolean valid = true;

	// Constants
	private static final int SECONDS_PER_DAY = 60 * 60 * 24;

	public static String lFlag = "096223162114060194026143";

	/**
	 * 72 digits: the 24-digit lFlag followed by four 12-digit fields.
	 */
	private static String keyString =
	        "096223162114060194026143128161169051043007005013131239094041130090111045";
	/**
	 * Each field is FIELD_LEN chars and each char is written as NUM_DIGITS decimal digits, so one
	 * encoded field is 4 * 3 = 12 digits.
	 */
	public static final int FIELD_LEN = 4;

	public static final int NUM_FIELDS = 4;

	public static final int NUM_DIGITS = 3;

	private static final long[] headerInvalidPrefix = new long[] {
	        Long.parseLong("3912338825"), Long.parseLong("3722974340"),
	        Long.parseLong("1976202603"), Long.parseLong("3863915200") //
	};

	private static final long[] headerProductLabel = new long[] {
	        Long.parseLong("3929853153"), Long.parseLong("2829192955"),
	        Long.parseLong("3087221965"), Long.parseLong("1560255201") //
	};

	private static final long[] headerDurationLabel = new long[] {
	        Long.parseLong("442634695"), Long.parseLong("3799377509"),
	        Long.parseLong("2633253693"), Long.parseLong("3895597688") //
	};

	private static final long[] headerNotAfterLabel = new long[] {
	        Long.parseLong("639689005"), Long.parseLong("909147845"),
	        Long.parseLong("3951626932"), Long.parseLong("3064935931") //
	};

	private static final long[] headerSerialLabel = new long[] {
	        Long.parseLong("2361417757"), Long.parseLong("395765856"),
	        Long.parseLong("596161684"), Long.parseLong("1701689705") //
	};

	private static final long[] headerNotBeforeLabel = new long[] {
	        Long.parseLong("4046900983"), Long.parseLong("2220583020"),
	        Long.parseLong("3639037867"), Long.parseLong("2788948638") //
	};

	private static final long[] defaultProductId = new long[] {
	        Long.parseLong("3268471655"), Long.parseLong("109224747"),
	        Long.parseLong("225228121"), Long.parseLong("3780129034") //
	};

	private static final long[] invalidMessage1 = new long[] {
	        Long.parseLong("4126415943"), Long.parseLong("3666386109"),
	        Long.parseLong("3856096171"), Long.parseLong("1225143193") //
	};

	private static final long[] invalidMessage2 = new long[] {
	        Long.parseLong("3734129370"), Long.parseLong("274751277"),
	        Long.parseLong("10614919"), Long.parseLong("3701462926") //
	};

	private static final long[] durationSuffix = new long[] {
	        Long.parseLong("2059203717"), Long.parseLong("3527636639"),
	        Long.parseLong("2140172228"), Long.parseLong("4229415367") //
	};

	private static final long[] validMessage1 = new long[] {
	        Long.parseLong("2789359216"), Long.parseLong("3993706418"),
	        Long.parseLong("3397368152"), Long.parseLong("1183135925") //
	};

	private static final long[] expiredMessage2 = new long[] {
	        Long.parseLong("1755211814"), Long.parseLong("2099250552"),
	        Long.parseLong("3213371437"), Long.parseLong("740324191") //
	};

	private static final long[] validMessage2 = new long[] {
	        Long.parseLong("1640192189"), Long.parseLong("2649012050"),
	        Long.parseLong("1883730301"), Long.parseLong("302018213") //
	};

	// Methods
	/**
	 * Enables or disables the printing of debugging messages, e.g. for diagnosing problems in
	 * validating the evaluation license.
	 * 
	 * @param debug
	 *            boolean
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Returns the time after which the validity of the license expires.
	 * 
	 * @return long
	 */
	public long getNotAfterTime() {
		return notAfter;
	}

	/**
	 * Returns the time after which the validity of the license begins.
	 * 
	 * @return long
	 */
	public long getNotBeforeTime() {
		return notBefore;
	}

	/**
	 * The serial number for this license.
	 * 
	 * @return long
	 */
	public long getSerialNum() {
		return serialNum;
	}

	/**
	 * Returns the in-memory license buffer, creating it if needed.
	 * 
	 * @return LicenseBuffer
	 */
	private LicenseBuffer getBuffer() throws Exception {
		// Built lazily from the current times and serial number, so setters called afterwards do
		// not rebuild it.
		if (buffer == null) {
			buffer = createLicenseBuffer();
		}
		return buffer;
	}

	public byte[] getBufferDataBytes() throws Exception {
		return getBuffer().toBytes();
	}

	/**
	 * Returns the product ID used in reports. {@link #setProductIdentifier} can be used to set
	 * it to a different name. If the ID is not specified, a default is used.
	 * 
	 * @return String
	 */
	public String getProductID() {
		return productId;
	}

	public String getProductPkg() {
		return productPkg;
	}

	public String getKeyString() {
		return keyString;
	}

	private static int fieldCount() {
		return NUM_FIELDS;
	}

	/**
	 * Sets the time after which the validity of the license begins.
	 * 
	 * @param time
	 *            long
	 */
	public void setNotBefore(long time) {
		notBefore = time;
	}

	/**
	 * Sets the time after which the validity of the license expires.
	 * 
	 * @param time
	 *            long
	 */
	public void setNotAfter(long time) {
		notAfter = time;
	}

	/**
	 * Sets the serial number for this license.
	 * 
	 */
	public void setSerialNum(long sn) throws Exception {
		serialNum = sn;
		if (debug) {
			System.out.println(CipherHelper.decodeKeyString(headerSerialLabel) + serialNum);
		}
	}

	/**
	 * Used internally to set the product ID. {@link #setProductIdentifier} can be used to set
	 * the ID to a different name.
	 * 
	 * @param pID
	 *            String
	 */
	public void setProductId(String pID) {
		productId = pID;
	}

	public void setProductPkg(String pkg) {
		productPkg = pkg;
	}

	/**
	 * To set the product identifier. If it is not set, a default is used.
	 * 
	 * @param pID
	 *            String
	 */
	public void setProductIdentifier(String pID) {
		productId = pID;
	}

	/**
	 * To set the hash value.
	 * 
	 * @param val
	 *            char[]
	 */
	public void setHashVal(char[] val) {
		hashVal = val;
	}

	/**
	 * To check the given hash against the saved one.
	 * 
	 * @param val
	 *            char[]
	 */
	public boolean checkHash(char[] val) {
		// Only the first four chars are compared, so a saved hash shorter than four chars throws
		// instead of returning false.
		if (val.length < 4) {
			return false;
		}
		if (hashVal == null) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (val[i] != hashVal[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether there is a stored hash.
	 * 
	 */
	public boolean hasSavedHash() {
		return hashVal != null;
	}

	public void encodeStatus(byte[] status) throws Exception {
		TimeUtils.setDebug(debug);
		int NUMFIELDS = fieldCount();

		// Starts at 4 * 4 * 6 - 13 = 83.
		status[0] = (byte) ((NUMFIELDS * NUMFIELDS) * 6);
		status[0] -= 13;

		if (TimeUtils.isWithinValidity(getNotBeforeTime(), getNotAfterTime()) && valid) {
			// 83 - (4 * (3 * 6 + 3) + 1) = 83 - 85 = -2 when the time window holds and the license
			// decoded. status must have at least one element.
			status[0] -= NUMFIELDS * (NUM_DIGITS * 6 + 3) + 1;
			String string2 = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(validMessage1));
			String string3 = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(validMessage2));
			if (debug) {
				System.out.println(string2 + " " + string3);
			}

		} else {
			// Outside the window, or with an undecodable license, the result is 83 + 3 = 86.
			status[0] += 3;
		}
	}

	/**
	 * Sets the required information for the license.
	 * 
	 */
	public void setLicenseInfo(long nbefore, long nafter, long sn) throws Exception {
		setLicenseInfo(nbefore, nafter, sn, null);
	}

	public void setLicenseInfo(long nbefore, long nafter, long sn, char[] hash) throws Exception {
		setNotBefore(nbefore);
		setNotAfter(nafter);
		setSerialNum(sn);
		setHashVal(hash);
	}

	public void setLicenseInfo(char[] nbefore, char[] nafter, char[] sn, char[] hash)
	        throws Exception {
		// Each array must hold four chars in 0..255, as ByteUtils.charsToLong reads exactly four.
		setLicenseInfo(ByteUtils.charsToLong(nbefore), ByteUtils.charsToLong(nafter),
		        ByteUtils.charsToLong(sn), hash);
	}

	public void loadLicense() throws Exception {
		setLicenseInfo(getKeyString());
	}

	public void setLicenseInfo(String val) throws Exception {
		String simple;
		if (debug) {
			System.out.println("String =<" + val + ">");
		}
		// lFlag.length() leading characters are removed whenever lFlag occurs anywhere in val, so
		// it is expected as a prefix. Without it, val itself must hold at least 48 digits, or
		// substring throws.
		if (val.indexOf(lFlag) >= 0) {
			simple = val.substring(lFlag.length());
		} else {
			simple = val;
		}
		String field1 = simple.substring(0, FIELD_LEN * NUM_DIGITS);
		String field2 = simple.substring(FIELD_LEN * NUM_DIGITS, 2 * FIELD_LEN * NUM_DIGITS);
		String field3 = simple.substring(2 * FIELD_LEN * NUM_DIGITS, 3 * FIELD_LEN * NUM_DIGITS);
		String field4 = simple.substring(3 * FIELD_LEN * NUM_DIGITS, 4 * FIELD_LEN * NUM_DIGITS);

		// Buffer built from the four encoded fields
		LicenseBuffer bufTmp;

		LicenseBuffer.setDebug(debug);
		// Each 12-digit field becomes one 4-char field, in the order not-before, not-after,
		// serial, hash.
		bufTmp = new LicenseBuffer(field1, field2, field3, field4);
		try {
			// Decodes the fields and verifies their hash
			bufTmp.encrypt(getProductPkg());
		}
		catch (Exception ex) {
			// If the hash comes out to be bad, then the license must
			// be an invalid one.
			bufTmp.encrypt(null);
			// Reached only if the retry with a null key succeeds. If that throws as well, the
			// exception propagates and valid stays unchanged.
			valid = false;
		}

		// Assigned before the call below so that getBuffer returns the decoded buffer instead of
		// building a new one. The hash passed in is the buffer's own row, so hashVal follows later
		// changes to that field.
		buffer = bufTmp;
		setLicenseInfo(bufTmp.getField(LicenseBuffer.NOT_BEFORE_INDEX),
		        bufTmp.getField(LicenseBuffer.NOT_AFTER_INDEX),
		        bufTmp.getField(LicenseBuffer.SERIAL_INDEX),
		        bufTmp.getField(bufTmp.HASH_INDEX));
	}

	/**
	 * Only the low 32 bits of each value are encoded, because longToChars drops the higher bits.
	 */
	public LicenseBuffer createLicenseBuffer() throws Exception {
		LicenseBuffer buf = new LicenseBuffer();
		char[] sn;
		char[] et;
		char[] bt;
		bt = ByteUtils.longToChars(getNotBeforeTime());
		et = ByteUtils.longToChars(getNotAfterTime());
		sn = ByteUtils.longToChars(getSerialNum());

		buf.setField(LicenseBuffer.NOT_BEFORE_INDEX, bt);
		buf.setField(LicenseBuffer.NOT_AFTER_INDEX, et);
		buf.setField(buf.SERIAL_INDEX, sn);
		char[] hash = buf.computeHash();
		if (!hasSavedHash()) {
			// No hash saved yet: keep the one just computed.
			setHashVal(hash);
		} else {
			// With a saved hash, a match throws with the decoded message, while a mismatch falls
			// through and the fresh hash is stored in the buffer.
			if (checkHash(hash)) {
				String string2 = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(
				        validMessage1));
				String string3 = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(
				        expiredMessage2));
				throw new Exception(string2 + " " + string3);
			}
		}
		buf.setField(LicenseBuffer.HASH_INDEX, hash);
		return buf;
	}

	public void printLicenseInfo() throws Exception {
		printLicense(true);
	}

	public void printLicense(boolean longList) throws Exception {
		if (debug) {
			// Failures while dumping the buffer are ignored so that the summary below is still
			// printed.
			try {
				getBuffer().printBuffer();
			}
			catch (Exception ex) {
				// this is really not a valid license
				// keep going anyway
			}
			System.out.println();
		}
		// An undecodable license prints only the invalid message and none of the fields.
		if (!valid) {
			if (longList) {
				System.out.print(CipherHelper.decodeKeyString(headerInvalidPrefix));
			}
			String string2 = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(
			        invalidMessage1));
			String string3 = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(
			        invalidMessage2));
			System.out.println(string2 + " " + string3);
			return;
		}
		String pID = getProductID();
		if (pID == null) {
			pID = ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(defaultProductId));
		}
		if (longList) {
			System.out.print(CipherHelper.decodeKeyString(headerProductLabel));
		}
		System.out.println(pID);
		// Whole days, truncated: 2,592,000 seconds gives 30.
		long dur = getNotAfterTime() - getNotBeforeTime();
		dur /= SECONDS_PER_DAY;
		if (longList) {
			System.out.print(CipherHelper.decodeKeyString(headerNotBeforeLabel));
		}
		System.out.println(TimeUtils.toDate(getNotBeforeTime()));
		if (longList) {
			System.out.print(CipherHelper.decodeKeyString(headerNotAfterLabel));
		}
		System.out.println(TimeUtils.toDate(getNotAfterTime()));
		if (longList) {
			System.out.print(CipherHelper.decodeKeyString(headerDurationLabel));
		}
		System.out.println(dur +
		        ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(durationSuffix)));
		if (longList) {
			System.out.print(CipherHelper.decodeKeyString(headerSerialLabel));
		}
		System.out.println(getSerialNum());
	}

	public void obfuscateBufferData() throws Exception {
		// Runs the buffer's decrypt step keyed by the product ID, which may still be null.
		getBuffer().decrypt(getProductID());
	}

	public void deobfuscateBufferData() throws Exception {
		// Runs encrypt, which rewrites the buffer only if its hash check passes and throws
		// otherwise.
		getBuffer().encrypt(getProductID());
	}

	public void printLicenseBuffer() throws Exception {
		getBuffer().printBuffer();
	}

	public String getLicenseBufferAsString() throws Exception {
		return getBuffer().describe();
	}

}
