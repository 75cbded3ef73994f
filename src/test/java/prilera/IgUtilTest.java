/*
 * Unit tests of IgUtil run in the test JVM: stepping yyyyMMdd ints across month, year and leap-day
 * ends, int and Date conversion in the default zone, and XModem packets with block wrap, padding,
 * CRC and the closing EOT.
 */
package prilera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class IgUtilTest {

	@Test
	public void dayArithmeticAcrossMonthYearAndLeapDay() {
		// Each case crosses an end that plain int arithmetic would get wrong; 2020 and 2024 reach
		// day 29 of February, 2021 and 2023 go from 28 to March 1.
		assertEquals(20210301, IgUtil.nextDay(20210228));
		assertEquals(20200229, IgUtil.nextDay(20200228));
		assertEquals(20200301, IgUtil.nextDay(20200229));
		assertEquals(20220101, IgUtil.nextDay(20211231));
		assertEquals(20211231, IgUtil.prevDay(20220101));
		assertEquals(20240229, IgUtil.prevDay(20240301));
		assertEquals(20230228, IgUtil.prevDay(20230301));
		assertEquals(20210430, IgUtil.prevDay(20210501));
	}

	@Test
	public void dateConversions() {
		// hhmm 709 is read as 07:09 of that day.
		Date d = IgUtil.intToDateTime(20210305, 709);
		Calendar cc = Calendar.getInstance();
		cc.setTime(d);
		assertEquals(7, cc.get(Calendar.HOUR_OF_DAY));
		assertEquals(9, cc.get(Calendar.MINUTE));
		assertEquals(20210305, IgUtil.dateToInt(d));
		cc.setTime(IgUtil.intToDate(20210305));
		assertEquals(0, cc.get(Calendar.HOUR_OF_DAY) + cc.get(Calendar.MINUTE));
		// Non-lenient parsing rejects February 30 and hhmm 2460, which would be hour 24, minute
		// 60, so both give null.
		assertNull(IgUtil.intToDateTime(20210230, 0));
		assertNull(IgUtil.intToDateTime(20210305, 2460));
	}

	@Test
	public void xmodemPacketsPaddingWrapAndEot() {
		// 256 full blocks of zeros, then 9 bytes for block 257, whose number wraps to 1.
		byte[] rom = new byte[256 * 128 + 9];
		System.arraycopy("123456789".getBytes(), 0, rom, 256 * 128, 9);
		int[] curs = { 0, 0 };
		byte[] pk = IgUtil.nextXModem(rom, curs);
		assertEquals(133, pk.length);
		// SOH (1), block 1 and its complement 255 − 1 = 254.
		assertArrayEquals(new byte[] { 1, 1, (byte) 254 }, new byte[] { pk[0], pk[1], pk[2] });
		assertEquals(128, curs[0]);
		// Sends packets 2 to 256; the last of them numbers (256) & 0xff = 0.
		for (int n = 2; n <= 256; n++)
			pk = IgUtil.nextXModem(rom, curs);
		assertEquals(0, pk[1]); // block 256 wraps to 0
		assertEquals((byte) 255, pk[2]);
		// the last packet: 9 bytes "123456789" then 0x1A padding
		pk = IgUtil.nextXModem(rom, curs);
		assertEquals(1, pk[1]);
		assertEquals(rom.length, curs[0]);
		// The data start at offset 3, so the 9 bytes fill 3..11 and the 0x1A pad runs from 12 to
		// 130.
		assertEquals('9', pk[11]);
		assertEquals(0x1A, pk[12]);
		assertEquals(0x1A, pk[130]);
		// The CRC covers the 128 data bytes and is stored high byte first at 131.
		assertEquals(IgUtil.crc16(pk, 3, 128), ((pk[131] & 0xff) << 8) | (pk[132] & 0xff));
		// With curs[0] at rom.length, the next call gives the single EOT byte.
		assertArrayEquals(new byte[] { 4 }, IgUtil.nextXModem(rom, curs));
	}

	@Test
	public void xmodemCrcOfCheckString() {
		// The usual check input for CRC-16 with polynomial 0x1021 and start 0.
		assertEquals(0x31C3, IgUtil.crc16("123456789".getBytes(), 0, 9));
	}
}
