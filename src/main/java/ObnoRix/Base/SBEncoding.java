/*
 * Base64 and URL conversions built on java.util.Base64 and URLDecoder. The byte-array codecs
 * report through one-element holders. out[0] is reused when it is long enough, so the result may
 * sit at the start of a longer array, and size[0] gives its length.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SBEncoding
{
	// Sizes first: when Size is below the needed length it gets that length and false comes back.
	public static boolean Base64Encode(byte[] in, byte[][] out, int[] size, boolean wrapLines)
	{
		// Wrapped output breaks every 64 characters with CRLF; the plain encoder writes a single
		// line.
		Base64.Encoder enc = wrapLines ? Base64.getMimeEncoder(64, new byte[] {13, 10}) : Base64.getEncoder();
		byte[] res = enc.encode(in == null ? new byte[0] : in);
		if (size[0] < res.length)
		{
			size[0] = res.length;
			return false;
		}
		if (out[0] == null || out[0].length < res.length)
			out[0] = new byte[res.length];
		SBUtils.Move(res, 0, out[0], 0, res.length);
		size[0] = res.length;
		return true;
	}

	// 0 = ok, 1 = bad data, 3 = output too small (Size gets the needed length)
	public static int Base64Decode(byte[] in, byte[][] out, int[] size, boolean liberal)
	{
		byte[] res;
		try
		{
			String s = SBUtils.StringOfBytes(in);
			// The strict path removes whitespace and rejects any other non-Base64 character, while
			// the MIME decoder skips such characters.
			res = liberal ? Base64.getMimeDecoder().decode(s) : Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		}
		catch (IllegalArgumentException e)
		{
			return 1;
		}
		if (size[0] < res.length)
		{
			size[0] = res.length;
			return 3;
		}
		if (out[0] == null || out[0].length < res.length)
			out[0] = new byte[res.length];
		SBUtils.Move(res, 0, out[0], 0, res.length);
		size[0] = res.length;
		return 0;
	}

	public static int Base64Decode(byte[] in, byte[][] out, int[] size)
	{
		return Base64Decode(in, out, size, false);
	}

	// the Base64 text is stored as UTF-16LE
	public static int Base64UnicodeDecode(byte[] in, byte[][] out, int[] size)
	{
		byte[] ansi = new byte[in == null ? 0 : in.length / 2];
		for (int i = 0; i < ansi.length; i++)
			ansi[i] = in[2 * i];
		return Base64Decode(ansi, out, size, false);
	}

	public static String Base64EncodeString(String s, boolean wrap)
	{
		byte[] res = SBStrUtils.StrToUTF8(s);
		return new String(wrap ? Base64.getMimeEncoder(64, new byte[] {13, 10}).encode(res) : Base64.getEncoder().encode(res), StandardCharsets.ISO_8859_1);
	}

	// each character up to #255 becomes one %XX; callers UTF-8 encode first where needed
	public static String URLEncode(String s)
	{
		StringBuilder sb = new StringBuilder();
		// Above #255 a character is escaped as its UTF-8 bytes, e.g. U+20AC as three %XX groups.
		for (char c : s.toCharArray())
		{
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
				sb.append(c);
			else if (c < 256)
				sb.append('%').append(SBUtils.IntToHex(c, 2));
			else
				for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
					sb.append('%').append(SBUtils.IntToHex(b & 0xFF, 2));
		}
		return sb.toString();
	}

	public static String URLDecode(String s)
	{
		// URLDecoder also turns '+' into a space and throws IllegalArgumentException on a broken %
		// escape.
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
