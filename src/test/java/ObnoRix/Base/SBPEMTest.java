/*
 * Round-trips data through SBPEM's encoder and decoder, both plain and password-encrypted, and
 * checks the decoding of a key made by OpenSSL and the result codes for bad input. Most calls
 * return data through one-element arrays used as out-parameters. The size array carries the buffer
 * capacity in and the written length out. The by-value overloads do the same with TSBInteger and
 * TSBString holders and a buffer the caller allocates.
 */
package ObnoRix.Base;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class SBPEMTest
{
    /**
     * The text is 48 bytes, so an encrypted copy spans several 16-byte AES blocks.
     */
    static final byte[] DATA = "key bytes, longer than one AES block: 0123456789".getBytes(ISO_8859_1);

    static String Text(byte[] b, int n)
    {
        return new String(b, 0, n, ISO_8859_1);
    }

    // code[0] gets the result, hdr[0] the header; returns the decoded bytes
    static byte[] Decode(byte[] pem, String pw, int[] code, String[] hdr)
    {
        // Decoding writes into a fixed 2048-byte buffer, and the copy trims it to the length the
        // decoder reports in size.
        byte[][] out = { new byte[2048] };
        int[] size = { 2048 };
        code[0] = SBPEM.Decode(pem, out, pw, size, hdr);
        return Arrays.copyOf(out[0], size[0]);
    }

    @Test
    public void PlainPEMRoundTrip()
    {
        byte[][] out = { null };
        // A null buffer with size -1 is still expected to succeed, leaving the PEM text in out[0]
        // and its length in size[0].
        int[] size = { -1 };
        assertTrue(SBPEM.Encode(DATA, out, size, "CERTIFICATE", false, ""));
        String pem = Text(out[0], size[0]);
        assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE-----\r\n"));
        assertTrue(pem, pem.endsWith("\r\n-----END CERTIFICATE-----\r\n"));
        int[] small = { 10 };
        // A 10-byte buffer is too small, so the call returns false and reports the size it needs,
        // which must equal the earlier length.
        assertFalse(SBPEM.Encode(DATA, new byte[][] { new byte[10] }, small, "CERTIFICATE", false, ""));
        assertEquals(size[0], small[0]);
        int[] code = { -1 };
        String[] hdr = { "" };
        assertArrayEquals(DATA, Decode(out[0], null, code, hdr));
        assertEquals(0, code[0]);
        assertEquals("CERTIFICATE", hdr[0]);
    }

    @Test
    public void EncryptedPEMRoundTrip()
    {
        // The assertion below expects 28675, used through Encode with encryption on, to give a
        // DES-EDE3-CBC DEK-Info header, and 28679, passed to EncodeEx, to give an AES-256-CBC one.
        for (int alg : new int[] { 28679, 28675 })
        {
            byte[][] out = { null };
            int[] size = { -1 };
            assertTrue(alg == 28675 ? SBPEM.Encode(DATA, out, size, "RSA PRIVATE KEY", true, "pw")
                : SBPEM.EncodeEx(DATA, out, size, "RSA PRIVATE KEY", alg, "pw"));
            String pem = Text(out[0], size[0]);
            assertTrue(pem, pem.contains("\r\nProc-Type: 4,ENCRYPTED\r\nDEK-Info: " + (alg == 28675 ? "DES-EDE3-CBC," : "AES-256-CBC,")));
            int[] code = { -1 };
            String[] hdr = { "" };
            assertArrayEquals(DATA, Decode(out[0], "pw", code, hdr));
            assertEquals(0, code[0]);
        }
    }

    @Test
    public void OpenSSLKeyAndErrorCodes() throws Exception
    {
        // made by: openssl genrsa -traditional -aes256 -passout pass:secret 512
        byte[] pem = getClass().getResourceAsStream("rsa-aes256.pem").readAllBytes();
        int[] code = { -1 };
        String[] hdr = { "" };
        byte[] der = Decode(pem, "secret", code, hdr);
        assertEquals(0, code[0]);
        assertEquals("RSA PRIVATE KEY", hdr[0]);
        // SHA-256 of: openssl rsa -passin pass:secret -traditional -outform DER
        assertEquals("ee8e53476c7db1956855007554d263da55625c15fa21f21f508966fea5874cd6",
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der)));
        // A wrong password gives 7426, the code that RaisePEMError below turns into "Incorrect
        // password".
        Decode(pem, "bad", code, hdr);
        assertEquals(7426, code[0]);
        String s = new String(pem, ISO_8859_1);
        // Changing the cipher name in the DEK-Info header gives 7428, and breaking the BEGIN
        // marker gives 7425.
        Decode(s.replace("AES-256-CBC", "BF-CBC").getBytes(ISO_8859_1), "secret", code, hdr);
        assertEquals(7428, code[0]);
        Decode(s.replace("-----BEGIN", "-----BEGN").getBytes(ISO_8859_1), "secret", code, hdr);
        assertEquals(7425, code[0]);
        try
        {
            SBPEM.RaisePEMError(7426);
            fail();
        }
        catch (EElPEMError e)
        {
            assertEquals("Incorrect password", e.getMessage());
        }
    }

    @Test
    public void ByValueOverloadsFillTheCallersBuffer()
    {
        byte[] pem = new byte[512];
        TSBInteger size = new TSBInteger();
        size.Value = -1;
        // Encode writes into the caller's 512-byte array and reports the PEM length in the holder;
        // that length then bounds the copy handed to Decode.
        assertTrue(SBPEM.Encode(DATA, pem, size, "X", true, "pw"));
        assertTrue(Text(pem, size.Value).startsWith("-----BEGIN X-----\r\nProc-Type"));
        byte[] out = new byte[512];
        TSBInteger outSize = new TSBInteger();
        outSize.Value = out.length;
        TSBString hdr = new TSBString();
        assertEquals(0, SBPEM.Decode(Arrays.copyOf(pem, size.Value), out, "pw", outSize, hdr));
        assertArrayEquals(DATA, Arrays.copyOf(out, outSize.Value));
    }

    @Test
    public void UnicodeBase64CheckOnOddLength()
    {
        // A zero follows each character byte. An odd count cannot form whole two-byte units, so it
        // gives false.
        assertTrue(SBPEM.IsBase64UnicodeSequence(new byte[] { 'Q', 0, 'U', 0 }));
        assertFalse(SBPEM.IsBase64UnicodeSequence(new byte[] { 'Q', 0, 'U' }));
    }
}
