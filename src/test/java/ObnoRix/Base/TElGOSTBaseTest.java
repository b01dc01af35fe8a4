/*
 * Checks the GOST 28147-89 block cipher against BouncyCastle's engine. Both use the CryptoPro A
 * substitution table and a key from a seeded Random, so the four blocks are the same on every run.
 * Each block is encrypted and decrypted both through the int_ methods and through Process_Block. A
 * substitution table of the wrong size must be rejected with its message.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.util.Random;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.junit.Test;

public class TElGOSTBaseTest
{
    @Test
    public void BlocksMatchBouncyCastle()
    {
        TElGOSTBase g = new TElGOSTBase(TElGOSTBase.MakeSubstBlock(TElGOSTBase.class, SBGOSTCommon.SB_GOST28147_89_CryptoPro_A_ParamSet));
        Random r = new Random(7);
        byte[] key = new byte[32];
        r.nextBytes(key);
        g.SetKey(key);
        GOST28147Engine bc = new GOST28147Engine();
        // "E-A" selects BouncyCastle's copy of the CryptoPro A table that MakeSubstBlock receives
        // above.
        bc.init(true, new ParametersWithSBox(new KeyParameter(key), GOST28147Engine.getSBox("E-A")));
        for (int i = 0; i < 4; i++)
        {
            byte[] in = new byte[8];
            r.nextBytes(in);
            byte[] expected = new byte[8];
            bc.processBlock(in, 0, expected, 0);
            byte[][] out = { new byte[8] };
            g.int_Encrypt(in, 0, out, 0);
            assertArrayEquals(expected, out[0]);
            g.Process_Block(in, 0, out, 0, true);
            assertArrayEquals(expected, out[0]);
            g.int_Decrypt(expected, 0, out, 0);
            assertArrayEquals(in, out[0]);
            g.Process_Block(expected, 0, out, 0, false);
            assertArrayEquals(in, out[0]);
        }
        try
        {
            TElGOSTBase.MakeSubstBlock(TElGOSTBase.class, "00");
            fail();
        }
        catch (EObnoRixError e)
        {
            assertEquals("Invalid size. 128 is expected ", e.getMessage());
        }
    }
}
