package com.rsa.eval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest {

	static final String UTILITY_PKG = "EVALUATION-BUILD BSAFE 6.1 06-Nov-2012";

	// A window that ended long before today.
	static final long ISSUED_NOT_BEFORE = 978307200L; // 1 Jan 2001 UTC
	static final long ISSUED_NOT_AFTER = 1009756800L; // 31 Dec 2001 UTC

	private static License loaded(String pkg, String key) throws Exception {
		License license = new License();
		license.setProductPkg(pkg);
		license.setLicenseInfo(key);
		return license;
	}

	private static void assertLoadThrows(String key) {
		try {
			loaded(UTILITY_PKG, key);
			fail("expected the license string to be refused");
		}
		catch (Exception expected) {
		}
	}

	@Test
	public void loadLicenseDecodesBuiltInWindowAndSerial() throws Exception {
		License license = new License();
		license.setProductPkg(UTILITY_PKG);
		license.loadLicense();
		assertEquals(ProgramsTest.BUILT_IN_NOT_BEFORE, license.getNotBeforeTime());
		assertEquals(ProgramsTest.BUILT_IN_NOT_AFTER, license.getNotAfterTime());
		assertEquals(11971, license.getSerialNum());
	}

	@Test
	public void loadRefusesBadHashAndShortStrings() {
		String key = new License().getKeyString();
		assertLoadThrows(key.substring(0, key.length() - 1) + (key.endsWith("5") ? "6" : "5"));
		assertLoadThrows(key.substring(0, key.length() - License.FIELD_LEN * License.NUM_DIGITS));
	}

	@Test
	public void encodeStatusOutsideWindowGives86() throws Exception {
		License license = new License();
		license.setProductPkg(UTILITY_PKG);
		license.loadLicense();
		byte[] status = { 'P' };
		license.encodeStatus(status);
		assertEquals(86, status[0]);
	}

	@Test
	public void issuedLicenseLoadsBackAndDeobfuscates() throws Exception {
		License issuer = new License();
		issuer.setLicenseInfo(ISSUED_NOT_BEFORE, ISSUED_NOT_AFTER, 4242);
		issuer.setProductIdentifier("Test Product 1.0");
		byte[] plain = issuer.getBufferDataBytes();
		issuer.obfuscateBufferData();

		StringBuilder key = new StringBuilder(License.lFlag);
		for (byte b : issuer.getBufferDataBytes()) {
			key.append(ByteUtils.byteToPaddedString(b, License.NUM_DIGITS));
		}
		License loaded = loaded("Test Product 1.0", key.toString());
		assertEquals(ISSUED_NOT_BEFORE, loaded.getNotBeforeTime());
		assertEquals(ISSUED_NOT_AFTER, loaded.getNotAfterTime());
		assertEquals(4242, loaded.getSerialNum());

		issuer.deobfuscateBufferData();
		assertArrayEquals(plain, issuer.getBufferDataBytes());
	}

	@Test
	public void checkHashComparesFirstFourCharsOfSavedHash() {
		License license = new License();
		assertFalse(license.checkHash(new char[] { 1, 2, 3, 4 }));
		license.setHashVal(new char[] { 1, 2, 3, 4 });
		assertTrue(license.checkHash(new char[] { 1, 2, 3, 4, 9 }));
		assertFalse(license.checkHash(new char[] { 1, 2, 3, 5 }));
		assertFalse(license.checkHash(new char[] { 1, 2, 3 }));
	}
}
