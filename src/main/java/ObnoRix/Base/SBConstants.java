/*
 * Holds PEM markers, line-break byte sequences, OID constants and two tables that link algorithm
 * OIDs to numeric codes. The tables keep OIDs as dotted strings, and OIDBytes turns one into
 * content octets on each comparison. FindRow scans rows in order, and each getter matches one
 * column and returns another, falling back to SB_ALGORITHM_UNKNOWN or an empty array.
 */
package ObnoRix.Base;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.freepascal.rtl.AnsistringClass;

public final class SBConstants
{
	public static final AnsistringClass BeginLine = AnsistringClass.CreateFromLiteralStringBytes("-----BEGIN ", (short) 0);
	// starts with the line feed that ends the Base64 body (SBPEM writes "\r" before it)
	public static final AnsistringClass EndLine = AnsistringClass.CreateFromLiteralStringBytes("\n-----END ", (short) 0);
	public static final AnsistringClass FiveHyphens = AnsistringClass.CreateFromLiteralStringBytes("-----", (short) 0);

	public static final byte[] CRCRLFByteArray = {13, 13, 10};
	public static final byte[] CRLFByteArray = {13, 10};
	public static final byte[] LFByteArray = {10};
	public static final byte[] CRCRLFCRCRLFByteArray = {13, 13, 10, 13, 13, 10};
	public static final byte[] LFLFByteArray = {10, 10};
	public static final byte[] CRLFCRLFByteArray = {13, 10, 13, 10};
	public static final byte[] SpaceByteArray = {32};
	public static final byte[] ComaByteArray = {44};

	/**
	 * Each int-returning lookup below answers with this when no row fits.
	 */
	public static final int SB_ALGORITHM_UNKNOWN = 32767;

	// OIDs are kept as their DER content octets (no tag and length)
	public static final TBufferTypeConst SB_OID_MESSAGE_DIGEST = new TBufferTypeConst(OIDBytes("1.2.840.113549.1.9.4"));
	public static final TBufferTypeConst SB_OID_SIGNING_TIME = new TBufferTypeConst(OIDBytes("1.2.840.113549.1.9.5"));
	public static final TBufferTypeConst SB_OID_COUNTER_SIGNATURE = new TBufferTypeConst(OIDBytes("1.2.840.113549.1.9.6"));
	public static final TBufferTypeConst SB_OID_TIMESTAMP_TOKEN = new TBufferTypeConst(OIDBytes("1.2.840.113549.1.9.16.2.14"));

	// OID, algorithm number, number of its hash algorithm. Hashes are 289xx, symmetric ciphers
	// 286xx (28674 DES, 28675 3DES, 28677-28679 AES-128/192/256, 28682 none), signatures 291xx,
	// MACs 294xx.
	static final Object[][] Algorithms = {
		{"1.3.14.3.2.26", 28929, 28929},
		{"1.2.840.113549.2.5", 28930, 28930},
		{"2.16.840.1.101.3.4.2.1", 28931, 28931},
		{"2.16.840.1.101.3.4.2.2", 28932, 28932},
		{"2.16.840.1.101.3.4.2.3", 28933, 28933},
		{"2.16.840.1.101.3.4.2.4", 28934, 28934},
		{"1.2.840.113549.1.1.5", 29185, 28929},
		{"1.2.840.113549.1.1.4", 29186, 28930},
		{"1.2.840.113549.1.1.11", 29187, 28931},
		{"1.2.840.113549.1.1.12", 29188, 28932},
		{"1.2.840.113549.1.1.13", 29189, 28933},
		{"1.2.840.113549.1.1.14", 29190, 28934},
		{"1.2.840.10040.4.3", 29191, 28929},
		{"1.2.840.10045.4.1", 29192, 28929},
		{"1.2.840.10045.4.3.1", 29193, 28934},
		{"1.2.840.10045.4.3.2", 29194, 28931},
		{"1.2.840.10045.4.3.3", 29195, 28932},
		{"1.2.840.10045.4.3.4", 29196, 28933},
		{"1.2.840.113549.2.7", 29441, 28929},
		{"1.2.840.113549.2.9", 29442, 28931},
		{"1.2.840.113549.2.10", 29443, 28932},
		{"1.2.840.113549.2.11", 29444, 28933},
		{"1.2.840.113549.2.8", 29445, 28934},
		{"1.2.643.2.2.9", 28935, 28935},
	};

	// certificate and signer key algorithms: 0 RSA, 2-10 RSA signatures, 11 RSA-PSS, 4/5 DSA,
	// 15-19 ECDSA signatures, 21 EC key, 24 GOST R 34.10-2001 key, 26 GOST R 34.10-2001 signature
	static final Object[][] SigAlgorithms = {
		{"1.2.840.113549.1.1.1", 0},
		{"1.2.840.113549.1.1.4", 2},
		{"1.2.840.113549.1.1.5", 3},
		{"1.2.840.113549.1.1.14", 7},
		{"1.2.840.113549.1.1.11", 8},
		{"1.2.840.113549.1.1.12", 9},
		{"1.2.840.113549.1.1.13", 10},
		{"1.2.840.113549.1.1.10", 11},
		{"1.2.840.10040.4.1", 4},
		{"1.2.840.10040.4.3", 5},
		{"1.2.840.10045.4.1", 15},
		{"1.2.840.10045.4.3.1", 16},
		{"1.2.840.10045.4.3.2", 17},
		{"1.2.840.10045.4.3.3", 18},
		{"1.2.840.10045.4.3.4", 19},
		{"1.2.840.10045.2.1", 21},
		{"1.2.643.2.2.19", 24},
		{"1.2.643.2.2.3", 26},
		{"2.16.840.1.101.3.4.3.2", 5},
	};

	static byte[] OIDBytes(String oid)
	{
		try
		{
			byte[] der = new ASN1ObjectIdentifier(oid).getEncoded();
			// getEncoded gives tag 06, a one-byte length and the content, so dropping two bytes
			// leaves the content. Every OID here is short enough for that one-byte length.
			return Arrays.copyOfRange(der, 2, der.length);
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(e);
		}
	}

	static Object[] FindRow(Object[][] table, int column, Object value)
	{
		// Column 0 compares content octets, so a byte[] key must have no tag or length. Other
		// columns use equals on boxed Integers, so the value must be an Integer. The first
		// matching row wins, and null comes back if none matches.
		for (Object[] row : table)
			if (column == 0 ? Arrays.equals(OIDBytes((String) row[0]), (byte[]) value) : row[column].equals(value))
				return row;
		return null;
	}

	public static byte[] GetOIDByHashAlgorithm(int alg)
	{
		Object[] row = FindRow(Algorithms, 1, alg);
		// Only a row whose hash column equals its own code is a hash. So 28931 gives the OID
		// 2.16.840.1.101.3.4.2.1, while the signature code 29185 finds its row but gives an empty
		// array.
		return row != null && row[2].equals(alg) ? OIDBytes((String) row[0]) : new byte[0];
	}

	public static int GetAlgorithmByOID(byte[] oid, boolean flag)
	{
		Object[] row = FindRow(Algorithms, 0, oid);
		// Any row matches, whether hash, signature or MAC; 1.2.840.113549.1.1.11 gives 29187.
		return row == null ? SB_ALGORITHM_UNKNOWN : (Integer) row[1];
	}

	public static int GetHashAlgorithmByOID(byte[] oid)
	{
		Object[] row = FindRow(Algorithms, 0, oid);
		// A signature or MAC OID is found but rejected, because its two code columns differ:
		// 1.2.840.113549.2.9 holds 29442 and 28931, so the answer is SB_ALGORITHM_UNKNOWN.
		return row == null || !row[1].equals(row[2]) ? SB_ALGORITHM_UNKNOWN : (Integer) row[1];
	}

	public static int GetHashAlgorithmBySigAlgorithm(int sigAlg)
	{
		Object[] row = FindRow(Algorithms, 1, sigAlg);
		// Maps a signature or MAC code to its hash, e.g. 29194 to 28931; a hash code maps to
		// itself.
		return row == null ? SB_ALGORITHM_UNKNOWN : (Integer) row[2];
	}

	public static int GetSigAlgorithmByOID(byte[] oid)
	{
		Object[] row = FindRow(SigAlgorithms, 0, oid);
		// This table has its own codes, so 1.2.840.113549.1.1.5 gives 3 here but 29185 from
		// GetAlgorithmByOID.
		return row == null ? SB_ALGORITHM_UNKNOWN : (Integer) row[1];
	}
}
