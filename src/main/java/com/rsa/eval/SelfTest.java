package com.rsa.eval;

public final class SelfTest {

	public static void main(String[] args) {
		// Sixteen spaces, each of which becomes byte 32.
		String test = "                ";
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = ByteUtils.charToByte(test.charAt(i));
		}
		// sealed must hold at least 16 bytes for the four little-endian reads below.
		byte[] sealed = CipherHelper.tryDecrypt(bytes);
		for (int i = 0; i < 4; i++) {
			System.out.println(" " + ByteUtils.bytesToUnsignedLong(sealed, i * 4));
		}

		long[] vals = {
		        ByteUtils.bytesToUnsignedLong(sealed, 0),
		        ByteUtils.bytesToUnsignedLong(sealed, 4),
		        ByteUtils.bytesToUnsignedLong(sealed, 8),
		        ByteUtils.bytesToUnsignedLong(sealed, 12) //
		};
		try {
			System.out.println(CipherHelper.decodeKeyString(vals));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
