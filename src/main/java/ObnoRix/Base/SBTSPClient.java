/*
 * Integer constants: two format codes, and option bits 1, 2 and 4 that can be OR-combined.
 */
package ObnoRix.Base;

public final class SBTSPClient
{
	public static final int tsfRFC3161 = 0;
	public static final int tsfCMS = 1;

	public static final int tsoIncludeReqPolicy = 1;
	public static final int tsoIgnoreBadSignature = 2;
	public static final int tsoIgnoreBadNonce = 4;
}
