/*
 * Tests the static charset registry in SBChSConv. It covers creation by name, alias or
 * description, lookup of a canonical name from an alias, enumeration through a callback, and
 * registration of new charsets. Lookups ignore case, and an unknown name falls back to ISO-8859-1.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class SBChSConvTest
{
    @Test
    public void createsByNameOrAliasIgnoringCase()
    {
        assertTrue(SBChSConv.CreateCharset("utf8") instanceof TPlUTF8);
        assertTrue(SBChSConv.CreateCharset("Utf-16be") instanceof TPlUTF16BE);
        assertTrue(SBChSConv.CreateCharset("latin1") instanceof TPlISO_8859_1);
        // Two calls for the same name must give distinct objects, so each create call returns a
        // new charset.
        assertNotSame(SBChSConv.CreateCharset("UTF-8"), SBChSConv.CreateCharset("UTF-8"));
        assertTrue(SBChSConv.CreateCharset("no-such") instanceof TPlISO_8859_1);
    }

    @Test
    public void createsByDescription()
    {
        assertTrue(SBChSConv.CreateCharsetByDescription("unicode (UTF-7)") instanceof TPlUTF7);
        assertTrue(SBChSConv.CreateCharsetByDescription("no such") instanceof TPlISO_8859_1);
    }

    @Test
    public void systemDefaultIsFixedUnderAnyLocale()
    {
        Locale old = Locale.getDefault();
        // Turkish rules change the upper and lower case of the letter i, so this locale checks
        // that name matching does not depend on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("iso-8859-1", SBChSConv.GetSystemDefaultCharsetName());
            // found, not the fallback: the fallback name is lower-case
            assertEquals("ISO-8859-1", SBChSConv.GetCharsetNameByAlias(SBChSConv.GetSystemDefaultCharsetName()));
            assertTrue(SBChSConv.CreateSystemDefaultCharset() instanceof TPlISO_8859_1);
        }
        finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void canonicalNameFromAlias()
    {
        assertEquals("UTF-16", SBChSConv.GetCharsetNameByAlias("unicode"));
        assertEquals("iso-8859-1", SBChSConv.GetCharsetNameByAlias("x"));
    }

    @Test
    public void enumeratesUntilCallbackStops()
    {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Returning false lets enumeration continue, so the list collects every charset; the first
        // eight names are checked in registry order.
        SBChSConv.EnumCharsets(new TEnumCharsetsProc((c, d, n, a, u) -> {
            names.add(n);
            return false;
        }), null);
        assertEquals(Arrays.asList("UTF-32", "UTF-32BE", "UTF-16", "UTF-16BE", "UTF-8", "UTF-7",
            "US-ASCII", "ISO-8859-1"), names.subList(0, 8));
        int[] calls = new int[1];
        // The user data object reaches the callback as its last argument. Returning true on the
        // first call stops enumeration after exactly one call.
        SBChSConv.EnumCharsets(new TEnumCharsetsProc((c, d, n, a, u) -> ++((int[])u)[0] > 0), calls);
        assertEquals(1, calls[0]);
    }

    @Test
    public void registrationRules()
    {
        SBChSConv.InitCharsets();
        TCharsetCreateProc create = new TCharsetCreateProc(SBChSConvBase.class, "CreateCharset",
            new Class[] { Class.class });
        int count = SBChSConv.Charsets.GetCount();
        // An alias list that reuses an existing alias is rejected as a whole, so NEWNAME is not
        // registered either. An empty alias list is also rejected, and the count stays the same.
        SBChSConv.RegisterCharsetLibraryProc("T", "Dup", "NEWNAME,utf-8", TPlASCII.class, create);
        SBChSConv.RegisterCharsetLibraryProc("T", "Empty", "", TPlASCII.class, create);
        assertEquals(count, SBChSConv.Charsets.GetCount());
        assertEquals("iso-8859-1", SBChSConv.GetCharsetNameByAlias("newname"));
        SBChSConv.RegisterCharsetLibraryProc("T", "Test", "X-TEST,XT", TPlASCII.class, create);
        // Looking up the second alias returns the first name in the list, which acts as the
        // canonical name.
        assertEquals("X-TEST", SBChSConv.GetCharsetNameByAlias("xt"));
        assertTrue(SBChSConv.CreateCharset("x-test") instanceof TPlASCII);
    }
}
