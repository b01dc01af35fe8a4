/*
 * Static helpers shared across the package: byte-buffer copying, comparing, joining and trimming,
 * most of which treat a null array as empty; ISO-8859-1 conversion between strings and bytes; hex
 * parsing and formatting; and conversion of OLE dates and ASN.1 UTCTime and GeneralizedTime
 * strings to java.util.Date. UTCTimeToDateTime widens its two-digit year and then, like
 * GeneralizedTimeToDateTime, goes through ParseTime. ParseTime splits off the zone suffix and the
 * fraction before it parses the remaining digits.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;

public final class SBUtils
{
	// the library's own version; a licensed build does not exist here
	static final int SB_VERSION = 0x0F000000;

	// licence data; stays empty because no key is installed
	static String FUserName = "";
	static String FCompanyName = "";

	// Looks for an installed licence key. None is supported, so the library runs in evaluation
	// mode.
	public static void CheckLicenseKey() {}

	public static int GetVersion()
	{
		return SB_VERSION;
	}

	public static String GetUserName()
	{
		return FUserName;
	}

	public static String GetCompanyName()
	{
		return FCompanyName;
	}

	/**
	 * The slot is cleared before Free runs, so it is null even if Free throws. A value that is not
	 * a TObject is only dropped.
	 */
	public static void FreeAndNil(Object[] ref)
	{
		Object o = ref[0];
		ref[0] = null;
		if (o instanceof TObject)
			((TObject) o).Free();
	}

	/**
	 * A zero or negative count copies nothing, so null arrays are accepted in that case. Otherwise
	 * System.arraycopy throws on a null array or an out-of-range index.
	 */
	public static void Move(byte[] src, int srcIdx, byte[] dst, int dstIdx, int count)
	{
		if (count > 0)
			System.arraycopy(src, srcIdx, dst, dstIdx, count);
	}

	public static long Min(long a, long b)
	{
		return Math.min(a, b);
	}

	public static String StringOfBytes(byte[] b)
	{
		// ISO-8859-1 maps each byte 0..255 to the char with the same code, so bytes survive a
		// round trip through BytesOfString.
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}

	public static byte[] BytesOfString(String s)
	{
		// Chars above 255 cannot be encoded in ISO-8859-1 and become '?' bytes.
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] BytesOfString(AnsistringClass a)
	{
		// The clone makes sure the returned array is never the one that a holds.
		return a == null ? new byte[0] : a.getBytes().clone();
	}

	public static boolean CompareContent(byte[] a, byte[] b)
	{
		// A null array and an empty array compare equal.
		return Arrays.equals(a == null ? new byte[0] : a, b == null ? new byte[0] : b);
	}

	public static boolean CompareMem(byte[] a, int aOff, byte[] b, int bOff, int len)
	{
		// Out-of-range offsets or a null array give false instead of an exception.
		if (a == null || b == null || aOff < 0 || bOff < 0 || aOff + len > a.length || bOff + len > b.length)
			return false;
		return Arrays.equals(a, aOff, aOff + len, b, bOff, bOff + len);
	}

	public static boolean CompareMem(byte[] a, byte[] b)
	{
		return CompareContent(a, b);
	}

	public static boolean CompareAnsiStr(AnsistringClass a, AnsistringClass b)
	{
		return CompareContent(BytesOfString(a), BytesOfString(b));
	}

	public static int CompareText(String a, String b)
	{
		// The order ignores case; a null a throws NullPointerException.
		return a.compareToIgnoreCase(b);
	}

	public static byte[] CloneBuffer(byte[] b)
	{
		return b == null ? new byte[0] : b.clone();
	}

	public static byte[] CloneBuffer(byte[] b, int start, int count)
	{
		// Past the end of b the copy is padded with zero bytes; a start beyond b.length throws.
		return Arrays.copyOfRange(b, start, start + count);
	}

	public static byte[] CloneArray(byte[] b)
	{
		return CloneBuffer(b);
	}

	public static byte[] EmptyArray()
	{
		return new byte[0];
	}

	public static byte[] EmptyBuffer()
	{
		return new byte[0];
	}

	public static byte[] SBConcatBuffers(byte[] a, byte[] b)
	{
		a = CloneBuffer(a);
		// A null b adds nothing. Example: a = [1,2] and b = [3] give a length of 3, and Move then
		// copies the one byte of b to index 2.
		byte[] result = Arrays.copyOf(a, a.length + (b == null ? 0 : b.length));
		Move(b, 0, result, a.length, result.length - a.length);
		return result;
	}

	// drops leading zero bytes
	public static byte[] TrimZeros(byte[] b)
	{
		int i = 0;
		// Example: [0,0,5,0] stops at i = 2 and gives [5,0]. An all-zero input gives an empty
		// array.
		while (b != null && i < b.length && b[i] == 0)
			i++;
		return b == null ? new byte[0] : Arrays.copyOfRange(b, i, b.length);
	}

	public static String IntToHex(int v, int digits)
	{
		// A negative v gives eight digits of two's complement. digits only pads and never
		// shortens: IntToHex(255, 4) is "00FF" and IntToHex(255, 1) is "FF".
		String s = Integer.toHexString(v).toUpperCase();
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}

	// Size holds the buffer capacity on entry and the number of bytes written on exit.
	public static boolean StringToBinary(String hex, byte[] buf, int[] size)
	{
		byte[] b;
		try
		{
			// Whitespace is removed first. An odd digit count or a non-hex character makes
			// parseHex throw, which is reported as false with size 0.
			b = java.util.HexFormat.of().parseHex(hex.replaceAll("\\s", ""));
		}
		catch (IllegalArgumentException e)
		{
			size[0] = 0;
			return false;
		}
		// Example: "0A 1B 2C" with a capacity of 2 parses to 3 bytes. The call returns false, sets
		// size to 2 and copies only 0A and 1B.
		boolean result = b.length <= size[0];
		size[0] = Math.min(b.length, size[0]);
		Move(b, 0, buf, 0, size[0]);
		return result;
	}

	public static Date DateTimeNow()
	{
		return new Date();
	}

	public static Date DateTimeAddYears(Date d, int years)
	{
		// The calendar uses the default time zone. Adding years to the 29th of February in a
		// non-leap target year clamps the day to the 28th.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.YEAR, years);
		return c.getTime();
	}

	// OLE date: days since 1899-12-30 00:00 UTC
	public static Date DateTimeFromOADate(double oa)
	{
		// 25569 is the day count from the OLE origin to the Unix epoch. An oa of 25569.5 gives
		// 43200000 ms, half a day after the epoch.
		return new Date(Math.round((oa - 25569.0) * 86400000.0));
	}

	// YYMMDDHHMM[SS](Z|+hhmm|-hhmm); years below 50 are 20YY
	public static Date UTCTimeToDateTime(String s, boolean flag)
	{
		// Two-digit years 00..49 get the prefix 20 and 50..99 get 19, so ParseTime receives the
		// string in GeneralizedTime form.
		int yy = Integer.parseInt(s.substring(0, 2));
		return ParseTime((yy < 50 ? "20" : "19") + s);
	}

	// YYYYMMDDHHMM[SS][.fff](Z|+hhmm|-hhmm)
	public static Date GeneralizedTimeToDateTime(String s)
	{
		return ParseTime(s);
	}

	static Date ParseTime(String s)
	{
		String zone = "Z";
		// The zone starts at whichever of 'Z', '+' or '-' appears last. With none of them the time
		// is taken as UTC.
		int z = Math.max(s.indexOf('Z'), Math.max(s.indexOf('+'), s.indexOf('-')));
		if (z >= 0)
		{
			zone = s.substring(z);
			s = s.substring(0, z);
		}
		int dot = s.indexOf('.');
		// The fraction is read as the decimal part of a second: ".25" adds 250 ms.
		String frac = dot < 0 ? "0" : s.substring(dot + 1);
		if (dot >= 0)
			s = s.substring(0, dot);
		// Twelve digits mean the seconds were left out, so zero seconds are appended to fit the
		// fourteen-digit pattern.
		if (s.length() == 12)
			s = s + "00";
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		// An offset suffix such as +0130 becomes the custom zone ID GMT+0130.
		f.setTimeZone(TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + zone));
		try
		{
			return new Date(f.parse(s).getTime() + Math.round(Double.parseDouble("0." + frac) * 1000));
		}
		catch (ParseException e)
		{
			throw new EObnoRixError("Invalid time: " + s);
		}
	}
}
