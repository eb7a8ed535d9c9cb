package com.rsa.eval;

/**
 * Four fixed fields of four chars each (not-before, not-after, serial, hash), with each char
 * holding one byte value in 0..255.
 */
final class LicenseBuffer {

	private static boolean debug;

	static final int NOT_BEFORE_INDEX = 0;
	static final int NOT_AFTER_INDEX = 1;
	static final int SERIAL_INDEX = 2;
	static final int HASH_INDEX = 3;

	/**
	 * Rows are allocated once and setField copies into them, so arrays returned by getField stay
	 * live views of the buffer.
	 */
	private char[][] fields = new char[License.NUM_FIELDS][License.FIELD_LEN];

	static void setDebug(boolean debug) {
		LicenseBuffer.debug = debug;
	}

	LicenseBuffer() {
	}

	/**
	 * Takes four encoded strings and turns them into the four 4-char fields.
	 * 
	 * @param field1
	 *            String
	 * @param field2
	 *            String
	 * @param field3
	 *            String
	 * @param field4
	 *            String
	 * @exception Exception
	 */
	LicenseBuffer(String field1, String field2, String field3, String field4) throws Exception {
		// Each argument must be 12 digits as read by ByteUtils.parseEncodedLong, and shorter input
		// throws before any field is set.
		long value1, value2, value3, value4;

		value1 = ByteUtils.parseEncodedLong(field1);
		if (debug) {
			System.out.println(CipherHelper.decodeKeyString(field1Label) + field1);
			System.out.println(CipherHelper.decodeKeyString(field1ValueLabel) + value1);
		}

		value2 = ByteUtils.parseEncodedLong(field2);
		if (debug) {
			System.out.println(CipherHelper.decodeKeyString(field2Label) + field2);
			System.out.println(CipherHelper.decodeKeyString(field2ValueLabel) + value2);
		}

		value3 = ByteUtils.parseEncodedLong(field3);
		if (debug) {
			System.out.println(CipherHelper.decodeKeyString(field3ValueLabel) + field3);
			System.out.println(CipherHelper.decodeKeyString(field3Label) + value3);
		}

		value4 = ByteUtils.parseEncodedLong(field4);
		if (debug) {
			System.out.println(CipherHelper.decodeKeyString(field4Label) + field4);
			System.out.println(CipherHelper.decodeKeyString(field4ValueLabel) + value4);
		}

		char[] chars1, chars2, chars3, chars4;
		chars1 = ByteUtils.longToChars(value1);
		chars2 = ByteUtils.longToChars(value2);
		chars3 = ByteUtils.longToChars(value3);
		chars4 = ByteUtils.longToChars(value4);

		setField(LicenseBuffer.NOT_BEFORE_INDEX, chars1);
		setField(LicenseBuffer.NOT_AFTER_INDEX, chars2);
		setField(LicenseBuffer.SERIAL_INDEX, chars3);
		setField(LicenseBuffer.HASH_INDEX, chars4);
	}

	void setField(int k, final char[] v) {
		// A v longer than FIELD_LEN throws, while a shorter v leaves the rest of the row
		// unchanged.
		System.arraycopy(v, 0, fields[k], 0, v.length);
	}

	/**
	 * Returns the internal array, not a copy, so writes through it change the buffer.
	 */
	char[][] getFields() {
		return fields;
	}

	char[] getField(final int k) {
		return fields[k];
	}

	/**
	 * Serializes the fields in index order into 16 bytes, and each char keeps only its low 8 bits.
	 */
	byte[] toBytes() {
		byte[] bytes = new byte[License.FIELD_LEN * License.NUM_FIELDS];
		for (int i = 0; i < License.FIELD_LEN; i++) {
			bytes[i] = (byte) getField(LicenseBuffer.NOT_BEFORE_INDEX)[i];
		}

		for (int i = 0; i < License.FIELD_LEN; i++) {
			bytes[4 + i] = (byte) getField(LicenseBuffer.NOT_AFTER_INDEX)[i];
		}

		for (int i = 0; i < License.FIELD_LEN; i++) {
			bytes[8 + i] = (byte) getField(LicenseBuffer.SERIAL_INDEX)[i];
		}

		for (int i = 0; i < License.FIELD_LEN; i++) {
			bytes[12 + i] = (byte) getField(LicenseBuffer.HASH_INDEX)[i];
		}

		return bytes;
	}

	/**
	 * Inverse of toBytes, so bytes must hold at least 16 entries.
	 */
	private void setFromBytes(byte[] bytes) throws Exception {
		setField(LicenseBuffer.NOT_BEFORE_INDEX, ByteUtils.longToChars(ByteUtils.bytesToUnsignedLong(
		        bytes, NOT_BEFORE_INDEX * License.FIELD_LEN)));
		setField(LicenseBuffer.NOT_AFTER_INDEX, ByteUtils.longToChars(
		        ByteUtils.bytesToUnsignedLong(bytes, NOT_AFTER_INDEX * License.FIELD_LEN)));
		setField(LicenseBuffer.SERIAL_INDEX, ByteUtils.longToChars(ByteUtils.bytesToUnsignedLong(
		        bytes, SERIAL_INDEX * License.FIELD_LEN)));
		setField(LicenseBuffer.HASH_INDEX, ByteUtils.longToChars(ByteUtils.bytesToUnsignedLong(
		        bytes, HASH_INDEX * License.FIELD_LEN)));
	}

	char[] computeHash() throws Exception {
		return computeHashChars(getFields());
	}

	/**
	 * The hash is the first four bytes of the packed digest, taken as unsigned chars.
	 */
	char[] computeHashChars(char[][] rows) throws Exception {
		byte[] bytes = CipherHelper.packAndDigest(rows);
		char[] res = ByteUtils.toChars(bytes, License.FIELD_LEN);
		if (debug) {
			System.out.print(CipherHelper.decodeKeyString(hashLabel));
			for (int i = 0; i < License.FIELD_LEN; i++) {
				System.out.print(ByteUtils.charToPaddedString(res[i], License.NUM_DIGITS) + ":");

			}
			System.out.println();
		}
		return res;
	}

	/**
	 * Transforms the 16 bytes with a key derived from pID, then accepts the result only if bytes
	 * 12..15 equal the hash of bytes 0..11. On a mismatch it throws and the fields are left as
	 * they were.
	 */
	void encrypt(String pID) throws Exception {
		byte[] bytes = toBytes();
		byte[] psw = CipherHelper.encodeInput(pID);
		if (debug) {
			System.out.print(CipherHelper.decodeKeyString(encodeLabel));
			System.out.print(ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(keyLabel)));

			for (int i = 0; i < bytes.length; i++)
				System.out.print(" " + ByteUtils.byteToPaddedString(bytes[i], 3));

			System.out.println();
		}
		CipherHelper.setDebug(debug);
		byte[] res = CipherHelper.rc5Encrypt(bytes, psw);
		if (debug) {
			System.out.print(CipherHelper.decodeKeyString(lengthLabel) + res.length);

			System.out.print(ByteUtils.trimTrailingSpaces(CipherHelper.decodeKeyString(
			        bytesLabel)));

			for (int i = 0; i < res.length; i++)
				System.out.print(ByteUtils.byteToPaddedString(res[i], 3) + " ");
			System.out.println();
		}

		char[] hashVal = computeHashChars(splitFields(res, 3));
		byte[] hash = new byte[4];
		// res must hold at least 16 bytes, both for this copy and for setFromBytes.
		System.arraycopy(res, 12, hash, 0, hash.length);
		// If the hash of the first three fields does not match
		// the fourth field, then throw an exception
		char[] hashVal2 = ByteUtils.toChars(hash, hash.length);
		for (int i = 0; i < hashVal2.length; i++)
			if (hashVal2[i] != hashVal[i])
				throw new Exception("Error");

		setFromBytes(res);
	}

	/**
	 * Takes the first n * FIELD_LEN bytes row by row, so bytes must hold at least that many.
	 */
	private char[][] splitFields(byte[] bytes, int n) {
		char[][] out = new char[n][License.FIELD_LEN];
		char[] bt = ByteUtils.toChars(bytes, bytes.length);
		int count = 0;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < License.FIELD_LEN; j++)
				out[i][j] = bt[count++];
		return out;
	}

	/**
	 * Unlike encrypt, this applies no hash check and always overwrites the fields.
	 */
	void decrypt(String pID) throws Exception {
		byte[] bytes = toBytes();
		byte[] psw = CipherHelper.encodeInput(pID);
		if (debug) {
			System.out.print(CipherHelper.decodeKeyString(decodeLabel));
			System.out.print(CipherHelper.decodeKeyString(keyLabel));

			for (int i = 0; i < bytes.length; i++)
				System.out.print(" " + ByteUtils.byteToPaddedString(bytes[i], 3));

			System.out.println();
		}

		CipherHelper.setDebug(debug);
		byte[] res = CipherHelper.rc5Decrypt(bytes, psw);
		if (debug) {
			System.out.print(CipherHelper.decodeKeyString(obfuscatedHeader) + res.length);
			System.out.print(CipherHelper.decodeKeyString(bytesLabel));

			for (int i = 0; i < res.length; i++)
				System.out.print(ByteUtils.byteToPaddedString(res[i], 3) + " ");

			System.out.println();
		}
		setFromBytes(res);
	}

	/**
	 * Each field prints as four 3-digit values followed by ':', so {1, 2, 0, 0} gives "001 002 000
	 * 000 :".
	 */
	public String describe() throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append(CipherHelper.decodeKeyString(bufferHeader));
		char[][] rows = getFields();
		for (int i = 0; i < License.NUM_FIELDS; i++) {
			for (int j = 0; j < License.FIELD_LEN; j++)
				buf.append(ByteUtils.charToPaddedString(rows[i][j], License.NUM_DIGITS)).append(" ");
			buf.append(":");
		}
		return buf.toString();
	}

	void printBuffer() throws Exception {
		System.out.println(describe());
	}

	private static final long[] bufferHeader = new long[] {
	        Long.parseLong("3564149933"), Long.parseLong("1507928039"),
	        Long.parseLong("3904395021"), Long.parseLong("3440060637") //
	};

	private static final long[] obfuscatedHeader = new long[] {
	        Long.parseLong("3333084442"), Long.parseLong("3369040964"),
	        Long.parseLong("1720403756"), Long.parseLong("1625012093") //
	};

	private static final long[] bytesLabel = new long[] {
	        Long.parseLong("4032332159"), Long.parseLong("1945996871"),
	        Long.parseLong("590575396"), Long.parseLong("1026009833") //
	};

	private static final long[] lengthLabel = new long[] {
	        Long.parseLong("1280766106"), Long.parseLong("316381519"),
	        Long.parseLong("3929317808"), Long.parseLong("1349024216") //
	};

	private static final long[] keyLabel = new long[] {
	        Long.parseLong("193957333"), Long.parseLong("82119631"),
	        Long.parseLong("3257025892"), Long.parseLong("3032518112") //
	};

	private static final long[] encodeLabel = new long[] {
	        Long.parseLong("1590268959"), Long.parseLong("3880263818"),
	        Long.parseLong("3857034576"), Long.parseLong("665024891") //
	};

	private static final long[] decodeLabel = new long[] {
	        Long.parseLong("1829364659"), Long.parseLong("3411790833"),
	        Long.parseLong("1077625799"), Long.parseLong("3043114678") //
	};

	private static final long[] hashLabel = new long[] {
	        Long.parseLong("3820426906"), Long.parseLong("2390396565"),
	        Long.parseLong("2436755538"), Long.parseLong("991573754") //
	};

	private static final long[] field4ValueLabel = new long[] {
	        Long.parseLong("485830431"), Long.parseLong("2274914273"),
	        Long.parseLong("1554141776"), Long.parseLong("886410027") //
	};

	private static final long[] field4Label = new long[] {
	        Long.parseLong("7758307"), Long.parseLong("4173938996"),
	        Long.parseLong("644552804"), Long.parseLong("2761746246") //
	};

	private static final long[] field3Label = new long[] {
	        Long.parseLong("3435484116"), Long.parseLong("3782913453"),
	        Long.parseLong("2659911325"), Long.parseLong("2688689645") //
	};

	private static final long[] field3ValueLabel = new long[] {
	        Long.parseLong("3435484116"), Long.parseLong("3782913453"),
	        Long.parseLong("3261197559"), Long.parseLong("567467122") //
	};

	private static final long[] field2ValueLabel = new long[] {
	        Long.parseLong("3235388382"), Long.parseLong("3436034478"),
	        Long.parseLong("3866600014"), Long.parseLong("2804894886") //
	};

	private static final long[] field2Label = new long[] {
	        Long.parseLong("3235388382"), Long.parseLong("3436034478"),
	        Long.parseLong("2777905876"), Long.parseLong("3503760869") //
	};

	private static final long[] field1ValueLabel = new long[] {
	        Long.parseLong("3788024039"), Long.parseLong("2672791535"),
	        Long.parseLong("1788970939"), Long.parseLong("3001409241") //
	};

	private static final long[] field1Label = new long[] {
	        Long.parseLong("3788024039"), Long.parseLong("2672791535"),
	        Long.parseLong("3137440565"), Long.parseLong("3436570456") //
	};

}
