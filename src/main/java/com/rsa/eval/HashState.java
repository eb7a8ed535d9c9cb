package com.rsa.eval;

import java.security.MessageDigest;

/**
 * MD5 digest state used by CipherHelper, handed on to the JDK's MessageDigest.
 * <p>
 * {@link #key} is a placeholder: the key with which the sealed string constants of this package
 * were made is not held in these sources. With this blank key every decode of an existing sealed
 * constant throws.
 */
final class HashState {

	/**
	 * Placeholder for the sealing key that these sources do not hold: 16 zero bytes.
	 */
	static byte[] key = new byte[16];

	private MessageDigest digest;

	HashState() throws Exception {
		digest = MessageDigest.getInstance("MD5");
	}

	void reset() {
		digest.reset();
	}

	void update(byte[] input, int offset, int len) {
		digest.update(input, offset, len);
	}

	byte[] finish() {
		return digest.digest();
	}

	void clear() {
		digest.reset();
	}
}
