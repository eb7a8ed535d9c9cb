package com.rsa.eval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RulesTest {

	@Test
	public void encryptRefusesBufferWhoseHashFailsAndKeepsFields() throws Exception {
		LicenseBuffer buf = new LicenseBuffer();
		buf.setField(LicenseBuffer.NOT_BEFORE_INDEX, ByteUtils.longToChars(LicenseTest.ISSUED_NOT_BEFORE));
		buf.setField(LicenseBuffer.NOT_AFTER_INDEX, ByteUtils.longToChars(LicenseTest.ISSUED_NOT_AFTER));
		buf.setField(LicenseBuffer.SERIAL_INDEX, ByteUtils.longToChars(7));
		buf.setField(LicenseBuffer.HASH_INDEX, buf.computeHash());
		buf.decrypt("Product A");
		byte[] sealed = buf.toBytes();
		try {
			buf.encrypt("Product B");
			fail("a buffer sealed for another product must fail the hash check");
		}
		catch (Exception expected) {
		}
		assertArrayEquals(sealed, buf.toBytes());
	}

	@Test
	public void validityBoundsAreInclusiveAndOrdered() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		assertTrue(TimeUtils.isWithinValidity(now, now + 1000));
		assertFalse(TimeUtils.isWithinValidity(now + 1000, now + 2000));
		assertFalse(TimeUtils.isWithinValidity(now - 2000, now - 1000));
		assertFalse(TimeUtils.isWithinValidity(now + 1000, now - 1000));
	}

	@Test
	public void numberEncodingsAreUnsignedLittleEndian() throws Exception {
		assertEquals(513, ByteUtils.parseEncodedLong("001002000000"));
		assertEquals(0xFF000000L, ByteUtils.parseEncodedLong("000000000255"));
		assertArrayEquals(new char[] { 1, 2, 0, 0 }, ByteUtils.longToChars(513 + (1L << 32)));
		assertEquals(0xFFFFFFFEL, ByteUtils.charsToLong(ByteUtils.longToChars(0xFFFFFFFEL)));
		assertEquals(0xFF0080FFL, ByteUtils.bytesToUnsignedLong(new byte[] { 9, -1, -128, 0, -1 }, 1));
		assertEquals("255", ByteUtils.byteToPaddedString((byte) -1, 3));
		assertEquals("005", ByteUtils.byteToPaddedString((byte) 5, 3));
		assertEquals("ab", ByteUtils.trimTrailingSpaces("ab  "));
		assertNull(ByteUtils.trimTrailingSpaces("   "));
	}
}
