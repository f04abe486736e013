/*
 * Runs BigInteger values through Util's string conversions, one byte or four bytes wide, in each
 * NumberFormat.
 */
package monitor.misc;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import monitor.Util;

import org.junit.Test;

public class NumberFormatTest {

	@Test
	public void formatsDriveUtilConversions() {
		BigInteger minusOne = BigInteger.valueOf(-1);
		// Minus one in one byte is all ones: 0xFF unsigned.
		assertEquals("0xFF", Util.convertToString(minusOne, 1, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
		assertEquals("-0x01", Util.convertToString(minusOne, 1, NumberFormat.SIGNED_HEXADECIMAL, true, true));
		// 200 does not fit a signed byte, so it reads as 200 - 256 = -56.
		assertEquals("-56", Util.convertToString(BigInteger.valueOf(200), 1, NumberFormat.SIGNED_DECIMAL, false, true));
		assertEquals("010", Util.convertToString(BigInteger.valueOf(8), 4, NumberFormat.fromParameters(8, false), false, true));
		assertEquals("0b101", Util.convertToString(BigInteger.valueOf(5), 4, NumberFormat.fromParameters(2, true), false, true));
		// "FF" read as a signed byte is -1.
		assertEquals(minusOne, Util.convertFromString("FF", 1, NumberFormat.fromParameters(16, true)));
		// "-1" read as an unsigned byte wraps to 255.
		assertEquals(BigInteger.valueOf(255), Util.convertFromString("-1", 1, NumberFormat.fromParameters(10, false)));
	}
}
