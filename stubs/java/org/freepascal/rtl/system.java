// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

public final class system
{
	private system() {}

	private static int len(Object arr)
	{
		return arr == null ? 0 : Array.getLength(arr);
	}

	// Pascal SetLength: an unchanged length keeps the old array itself
	public static Object fpc_setlength_dynarr_generic(Object aorg, Object anew, boolean deepcopy, boolean docopy)
	{
		int orglen = len(aorg);
		int newlen = len(anew);
		if (!deepcopy && orglen == newlen)
			return aorg;
		if (docopy && orglen > 0)
			System.arraycopy(aorg, 0, anew, 0, Math.min(orglen, newlen));
		return anew;
	}

	public static void fpc_initialize_array_dynarr(Object[] arr, int normalarrdim)
	{
		for (int i = 0; i < arr.length; i++)
		{
			if (normalarrdim > 0)
				fpc_initialize_array_dynarr((Object[]) arr[i], normalarrdim - 1);
			else
				arr[i] = null;
		}
	}

	public static void fpc_initialize_array_unicodestring(Object[] arr, int normalarrdim)
	{
		for (int i = 0; i < arr.length; i++)
		{
			if (normalarrdim > 0)
				fpc_initialize_array_unicodestring((Object[]) arr[i], normalarrdim - 1);
			else
				arr[i] = "";
		}
	}

	public static void fpc_copy_shallow_array(Object src, Object dst, int srcstart, int srccopylen)
	{
		int srclen = len(src);
		if (srcstart == -1)
			srcstart = 0;
		if (srccopylen == -1)
			srccopylen = srclen;
		if (srcstart >= srclen)
			return;
		int count = Math.min(Math.min(srccopylen, srclen - srcstart), len(dst));
		if (count > 0)
			System.arraycopy(src, srcstart, dst, 0, count);
	}

	// 1-based position of the character, 0 when absent
	public static int Pos(byte ch, String s)
	{
		return s == null ? 0 : s.indexOf((char) (ch & 0xFF)) + 1;
	}

	public static void Delete(String[] s, int index, int count)
	{
		String str = s[0];
		if (str == null || index < 1 || index > str.length() || count <= 0)
			return;
		int end = (int) Math.min((long) index - 1 + count, str.length());
		s[0] = str.substring(0, index - 1) + str.substring(end);
	}

	public static void fpc_unicodestr_concat(String[] dest, String a, String b)
	{
		dest[0] = (a == null ? "" : a) + (b == null ? "" : b);
	}

	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			if (p != null)
				sb.append(p);
		dest[0] = sb.toString();
	}

	public static int fpc_unicodestr_compare_equal(String a, String b)
	{
		return (a == null ? "" : a).equals(b == null ? "" : b) ? 0 : 1;
	}

	// an empty string gives nil, as in Pascal
	public static AnsistringClass fpc_unicodestr_to_ansistr(String s, short codePage)
	{
		if (s == null || s.isEmpty())
			return null;
		// The codePage argument is ignored here, and the bytes are always ISO-8859-1, with Java
		// replacing unmappable characters by '?'. Free Pascal converts to the code page it is
		// given.
		return new AnsistringClass(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static String fpc_ansistr_to_unicodestr(AnsistringClass a)
	{
		return a == null ? "" : new String(a.getBytes(), StandardCharsets.ISO_8859_1);
	}

	// Pascal Round: halves go to the even neighbour
	public static long fpc_round_real(double d)
	{
		return (long) Math.rint(d);
	}

	public static void fpc_unicodestr_to_widechararray(char[] dst, String src)
	{
		java.util.Arrays.fill(dst, '\0');
		if (src != null)
			src.getChars(0, Math.min(src.length(), dst.length), dst, 0);
	}

	// each char holds 16 set elements, high bit first
	public static FpcBitSet fpc_bitset_from_string(String s)
	{
		FpcBitSet result = new FpcBitSet(s.length() * 16);
		for (int i = 0; i < s.length(); i++)
			for (int b = 15; b >= 0; b--)
				if ((s.charAt(i) & (1 << b)) != 0)
					result.set(i * 16 + 15 - b);
		return result;
	}

	public static void fpc_bitset_copy(FpcBitSet src, FpcBitSet dst)
	{
		dst.clear();
		dst.or(src);
	}
}
