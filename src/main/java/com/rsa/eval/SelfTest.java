package com.rsa.eval;

public final class SelfTest {

	public static void main(String[] args) {
		// Sixteen spaces, each of which becomes byte 32.
		String test = "                ";
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = ByteUtils.charToByte(test.charAt(i));
		}
		// keyBytes must hold at least 16 bytes for the four little-endian reads below.
		byte[] keyBytes = CipherHelper.tryDecrypt(bytes);
		for (int i = 0; i < 4; i++) {
			System.out.println(" " + ByteUtils.bytesToUnsignedLong(keyBytes, i * 4));
		}

		long[] vals = {
		        ByteUtils.bytesToUnsignedLong(keyBytes, 0),
		        ByteUtils.bytesToUnsignedLong(keyBytes, 4),
		        ByteUtils.bytesToUnsignedLong(keyBytes, 8),
		        ByteUtils.bytesToUnsignedLong(keyBytes, 12) //
		};
		try {
			System.out.println(CipherHelper.decodeKeyString(vals));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
