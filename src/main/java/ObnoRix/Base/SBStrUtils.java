/*
 * Null-tolerant string and byte-array helpers. Most treat null as empty and clamp out-of-range
 * positions rather than throw.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.freepascal.rtl.AnsistringClass;

// String helpers. Copy(String), StringIndexOf, StringLastIndexOf and StringSubstring count from 1
// (0 = not found); SBPos, SBCopy and Copy(byte[]) count from 0 (SBPos gives -1 when not found).
public final class SBStrUtils
{
	public static final String EmptyString = "";

	public static boolean StringIsEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	// only %s and %d occur in the templates
	public static String Format(String fmt, Object[] args)
	{
		return String.format(fmt, args);
	}

	public static String Copy(String s, int index1, int count)
	{
		if (s == null || index1 > s.length() || count <= 0)
			return "";
		if (index1 < 1)
			index1 = 1;
		// Copy("abcdef", 2, 3) gives "bcd". An index below 1 starts at 1 without shortening count,
		// and a count past the end stops there. The long sum keeps a huge count from overflowing.
		return s.substring(index1 - 1, (int) Math.min((long) index1 - 1 + count, s.length()));
	}

	public static byte[] Copy(byte[] b, int start0, int count)
	{
		int len = b == null ? 0 : b.length;
		// Copy({1,2,3}, 1, 10) gives {2,3}. A start outside the array, or a count of 0 or less,
		// gives an empty array.
		if (start0 < 0 || start0 >= len || count <= 0)
			return new byte[0];
		return Arrays.copyOfRange(b, start0, (int) Math.min((long) start0 + count, len));
	}

	public static byte[] SBCopy(byte[] b, int start0, int count)
	{
		return Copy(b, start0, count);
	}

	public static int SBPos(byte[] sub, byte[] data, int start0)
	{
		if (sub == null || data == null || sub.length == 0)
			return -1;
		// A negative start counts as 0, and the first match at or after the start wins.
		for (int i = Math.max(start0, 0); i + sub.length <= data.length; i++)
			if (Arrays.equals(data, i, i + sub.length, sub, 0, sub.length))
				return i;
		return -1;
	}

	public static int SBPos(byte[] sub, byte[] data)
	{
		return SBPos(sub, data, 0);
	}

	public static int SBPos(AnsistringClass sub, byte[] data)
	{
		return SBPos(SBUtils.BytesOfString(sub), data, 0);
	}

	public static String UpperCase(String s)
	{
		return s.toUpperCase(Locale.ROOT);
	}

	public static String UTF8ToStr(byte[] b)
	{
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] StrToUTF8(String s)
	{
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String IntToStr(int v)
	{
		return Integer.toString(v);
	}

	// decimal, or hexadecimal after a Pascal "$"
	public static boolean TryStrToInt(String s, int[] v)
	{
		try
		{
			s = s.trim();
			// Hex goes through a long and is cut to int, so "$FFFFFFFF" gives -1, whereas a
			// decimal value out of int range fails. A null s fails too.
			v[0] = s.startsWith("$") ? (int) Long.parseLong(s.substring(1), 16) : Integer.parseInt(s);
			return true;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	public static int StrToIntDef(String s, int def)
	{
		int[] v = new int[1];
		return s != null && TryStrToInt(s, v) ? v[0] : def;
	}

	public static boolean StringEquals(String a, String b, boolean ignoreCase)
	{
		a = a == null ? "" : a;
		b = b == null ? "" : b;
		// Null counts as "", so StringEquals(null, "") is true.
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	public static boolean StringEquals(String a, String b)
	{
		return StringEquals(a, b, false);
	}

	public static boolean StringStartsWith(String s, String prefix, boolean ignoreCase)
	{
		return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static int StringIndexOf(String s, char c, int start1)
	{
		// Converts to 0-based and back, so not found (-1) becomes 0; StringIndexOf("a:b", ':') is
		// 2.
		return s == null ? 0 : s.indexOf(c, Math.max(start1, 1) - 1) + 1;
	}

	public static int StringIndexOf(String s, char c)
	{
		return StringIndexOf(s, c, 1);
	}

	public static int StringLastIndexOf(String s, char c)
	{
		return s == null ? 0 : s.lastIndexOf(c) + 1;
	}

	public static String StringSubstring(String s, int start1, int length)
	{
		return Copy(s, start1, length);
	}

	public static String StringTrim(String s)
	{
		return s == null ? "" : s.trim();
	}

	// an empty string gives no parts
	public static String[] StringSplit(String s, char sep)
	{
		if (StringIsEmpty(s))
			return new String[0];
		// The -1 limit keeps trailing empty parts, so "a,b," gives "a", "b" and "". Quoting makes
		// sep a literal character.
		return s.split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1);
	}
}
