/*
 * Fills a slice of a caller's buffer from one SecureRandom shared by all callers.
 */
package ObnoRix.Base;

import java.security.SecureRandom;

public final class SBRandom
{
	static final SecureRandom FRandom = new SecureRandom();

	public static void SBRndGenerate(byte[] buf, int off, int len)
	{
		byte[] b = new byte[len];
		FRandom.nextBytes(b);
		SBUtils.Move(b, 0, buf, off, len);
	}
}
