package com.rsa.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ProgramsTest {

	static final long BUILT_IN_NOT_BEFORE = 1464681309L; // 31 May 2016 07:55:09 UTC
	static final long BUILT_IN_NOT_AFTER = 1469865309L; // 30 Jul 2016 07:55:09 UTC

	private static List<String> run(Runnable program) {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			program.run();
		}
		finally {
			System.setOut(saved);
		}
		return Arrays.asList(out.toString().split("\\R"));
	}

	@Test
	public void licenseUtilityReportsBuiltInLicenseAsExpired() {
		List<String> lines = run(() -> BsafeLicense.main(new String[0]));
		assertTrue(lines.contains("License is valid between " + new Date(BUILT_IN_NOT_BEFORE * 1000)
		        + " and " + new Date(BUILT_IN_NOT_AFTER * 1000)));
		assertTrue(lines.contains("License Serial Number is 11971"));
		assertEquals("License has expired", lines.get(lines.size() - 1));
	}

	@Test
	public void selfTestPrintsFourSealedNumbersThenTheSpacesBack() {
		List<String> lines = run(() -> SelfTest.main(new String[0]));
		assertEquals(5, lines.size());
		for (int i = 0; i < 4; i++) {
			long sealed = Long.parseLong(lines.get(i).trim());
			assertTrue(sealed >= 0 && sealed <= 0xFFFFFFFFL);
		}
		assertEquals("                ", lines.get(4));
	}
}
