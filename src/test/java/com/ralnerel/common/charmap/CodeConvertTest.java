package com.ralnerel.common.charmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The generated tables against the JDK's own x-IBM937 and Big5 charsets.
 */
public class CodeConvertTest {

	@Test
	public void big5BecomesHostEbcdicBetweenShiftBytesAndComesBack() throws Exception {
		CodeConvert cv = new CodeConvert();
		byte[] big5 = "範例投信基金".getBytes("Big5");
		// Two bytes longer than the Big5 text for the shift-out and shift-in around the
		// double-byte run; the call returns the length it wrote.
		byte[] host = new byte[big5.length + 2];
		assertEquals(host.length, cv.convertString(big5, host, big5.length, host.length, 1));
		assertArrayEquals("範例投信基金".getBytes("x-IBM937"), host);
		// single bytes through asc_edbc, each shift byte read as one space, so byte offsets are kept
		byte[] mixed = "FUND-01 基金 A/B".getBytes("x-IBM937");
		String text = cv.convertString(mixed, new byte[0], 0);
		assertEquals("FUND-01  基金  A/B", text);
		assertEquals(mixed.length, text.getBytes("Big5").length);
	}

	@Test
	public void hostDoubleBytesBecomeBig5ThroughN2b() throws Exception {
		assertEquals("AB  亞洲成長 ", new TcpipCodeConvert().nhc2Big5("AB 亞洲成長".getBytes("x-IBM937")));
	}
}
