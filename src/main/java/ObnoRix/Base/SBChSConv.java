/*
 * Keeps a process-wide registry of character set converters: a list with one info record per
 * charset, and a name list that maps every uppercased alias to that record. The static initializer
 * fills the UTF-8, Base64 and bit set tables, then calls Initialize, which creates the lists and
 * lock and registers eight built-in converter classes with SBChSConvBase. Each lookup or
 * enumeration first calls InitCharsets, which fills the name list from a charset library through
 * RegisterCharsetLibraryProc. Name, alias and description lookups fall back to ISO-8859-1 when
 * nothing matches.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBitSet;
import org.freepascal.rtl.system;

public final class SBChSConv  
{
    /**
     * Each option is a distinct bit, so options can be OR'd together, e.g. coWriteFileHeader |
     * coWriteLineEnd gives 40.
     */
    public static final byte coContinuePrevious = 1;
    public static final byte coNoDefaultChar = 2;
    public static final byte coInvalidCharException = 4;
    public static final byte coWriteFileHeader = 8;
    public static final byte coWriteLineBegin = 16;
    public static final byte coWriteLineEnd = 32;
    /**
     * One TPlCharsetInfo per registered charset, in registration order; CharsetsNames holds the
     * same objects once per alias.
     */
    static ArrayList Charsets;
    static TElStringList CharsetsNames;
    static TElCriticalSection CharsetsNamesLock;
    static TElStringList CharsetLibraries;
    /**
     * The three tables are indexed by sequence length in bytes: lead-byte prefix, payload-bit mask
     * and smallest value for that length, e.g. index 3 gives 0xE0, 0x0F and 0x800.
     */
    static byte[] UT8LeadBytes = new byte[7];
    static byte[] UT8LeadMasks = new byte[7];
    static int[] UTF8Ranges = new int[7];
    static char[] Base64Chars = new char[65];
    static FpcBitSet DirectSet = new FpcBitSet();
    static boolean bIsInit;

    /**
     * Walks Charsets rather than CharsetsNames, so each charset is reported once, not once per
     * alias; enumeration ends early when the callback returns true.
     */
    public static final void EnumCharsets(TEnumCharsetsProc proc, Object UserData) 
    {
        TEnumCharsetsProc EnumProc = new TEnumCharsetsProc();
        proc.fpcDeepCopy(EnumProc);
        InitCharsets();
        boolean Stop = false;
        for (int Index = 0, stop__2 = Charsets.GetCount() - 1, for__3 = stop__2; 
             Index <= for__3; Index++) 
        {
            TPlCharsetInfo info = (TPlCharsetInfo)Charsets.GetItem(Index);
            
            {
                Stop = EnumProc.invoke(info.GetCategory(), info.GetDescription(), 
                    info.GetName(), info.GetAliases(), UserData);
                if (Stop) {
                    break;
                }
            }
        }
    }

    /**
     * Matching ignores case because both the stored keys and the searched name are uppercased,
     * e.g. "utf-8" is looked up as "UTF-8"; an unknown name yields a new ISO-8859-1 converter
     * instead of null.
     */
    public static final IPlCharset CreateCharset(String Name) 
        
    {
        String UpperName = "";
        UpperName = SBStrUtils.UpperCase(Name);
        int Index = 0;
        InitCharsets();
        IPlCharset result;
        // Find reports the match position through this one-element array alongside its boolean
        // result.
        int[] found = new int[1];
        boolean isFound = CharsetsNames.Find(UpperName, found);
        Index = found[0];
        if (!isFound)
            result = new TPlISO_8859_1();
        else 
        {
            TPlCharsetInfo info = (TPlCharsetInfo)CharsetsNames.GetObject(Index);
            // The stored create procedure builds the converter from the registered class handle.
            result = info.GetCreateProc().invoke(info.GetHandle());
        }
        return result;
    }

    /**
     * Scans the alias list linearly and compares descriptions with CompareText, which returns 0 on
     * a case-insensitive match; the first matching alias entry wins.
     */
    public static final IPlCharset CreateCharsetByDescription(String ADescription) 
        
    {
        int Index = 0;
        InitCharsets();
        IPlCharset result = null;
        for (int i = 0, stop__2 = CharsetsNames.GetCount() - 1, for__3 = stop__2; 
             (i <= for__3); i++) 
        {
            
            {
                Index = i;
                TPlCharsetInfo info = (TPlCharsetInfo)CharsetsNames.GetObject(
                    Index);
                if (0 == 
                    SBUtils.CompareText(info.GetDescription(), ADescription)) 
                {
                    result = info.GetCreateProc().invoke(info.
                        GetHandle());
                    break;
                }
            }
        }
        // No description matched, or the list was empty, so the default converter is used.
        if (result == null)
            result = new TPlISO_8859_1();
        return result;
    }

    public static final IPlCharset CreateSystemDefaultCharset() 
    {
        return CreateCharset(SBChSConv.GetSystemDefaultCharsetName());
    }

    public static final String GetSystemDefaultCharsetName() 
    {
        String result = "";
        result = "iso-8859-1";
        return result;
    }

    /**
     * Returns the charset's primary name, which is its first listed alias, or "iso-8859-1" when
     * the alias is unknown.
     */
    public static final String GetCharsetNameByAlias(String Alias) 
    {
        String result = "";
        String UpperAlias = "";
        UpperAlias = SBStrUtils.UpperCase(Alias);
        InitCharsets();
        int[] found = new int[1];
        boolean isFound = CharsetsNames.Find(UpperAlias, found);
        int Index = found[0];
        if (!isFound)
            result = "iso-8859-1";
        else 
            result = ((TPlCharsetInfo)CharsetsNames.GetObject(
                Index)).GetName();
        return result;
    }

    /**
     * The flag is checked twice and set only after every registration, so a repeated call does
     * nothing.
     */
    public static final void Initialize() 
    {
        if (!bIsInit) 
        {
            try {
                if (!bIsInit) 
                {
                    SBChSConvBase.Initialize();
                    Charsets = new ArrayList();
                    CharsetsNamesLock = new TElCriticalSection();
                    CharsetsNames = new TElStringList();
                    CharsetLibraries = new TElStringList();
                    SBChSConvBase.RegisterCharset(TPlUTF32.class);
                    SBChSConvBase.RegisterCharset(TPlUTF32BE.class);
                    SBChSConvBase.RegisterCharset(TPlUTF16.class);
                    SBChSConvBase.RegisterCharset(TPlUTF16BE.class);
                    SBChSConvBase.RegisterCharset(TPlUTF8.class);
                    SBChSConvBase.RegisterCharset(TPlUTF7.class);
                    SBChSConvBase.RegisterCharset(TPlASCII.class);
                    SBChSConvBase.RegisterCharset(TPlISO_8859_1.class);
                    bIsInit = true;
                }
            }
            finally { }
        }
    }

    /**
     * Splits the comma-separated aliases; the first becomes the charset name and each alias,
     * uppercased, maps to the same info record. For "UTF-8,UTF8" the name is "UTF-8" and both
     * "UTF-8" and "UTF8" become keys.
     */
    static final void RegisterCharsetLibraryProc(String Category, String Description, String Aliases, 
        Class<? extends TPlCharset> Handle, TCharsetCreateProc CreateProc) 
    {
        String[] parts = new String[0];
        TElStringList Names = new TElStringList();
        parts = SBStrUtils.StringSplit(Aliases, ',');
        for (int i = 0, stop__2 = (parts == null ? 0 : parts.length) - 1, for__3 = stop__2; 
             (i <= for__3); i++) 
        {
            
            {
                Names.Add(parts[i]);
            }
        }
        // An empty alias string yields no names, so nothing is registered.
        if (Names.GetCount() > 0) 
        {
            // Skip registration if any of the aliases is already known
            for (int i = 0, stop__4 = Names.GetCount() - 1, for__5 = stop__4; 
                 (i <= for__5); i++) 
            {
                int[] found = new int[1];
                if (CharsetsNames.Find(SBStrUtils.UpperCase(
                        Names.GetString(i)), found))
                    return;
            }
            // The info record is built and stored only after every alias has passed the duplicate
            // check, so a charset is never partly registered.
            TPlCharsetInfo Info = new TPlCharsetInfo();
            Info.SetAliases(Aliases);
            Info.SetCategory(Category);
            Info.SetCreateProc(CreateProc);
            Info.SetDescription(Description);
            Info.SetHandle(Handle);
            Info.SetName(Names.GetString(0));
            Charsets.Add(Info);
            for (int i = 0, stop__6 = Names.GetCount() - 1, for__7 = stop__6; 
                 (i <= for__7); i++) 
            {
                
                
                CharsetsNames.AddObject(SBStrUtils.UpperCase(
                    Names.GetString(i)), Info);
            }
        }
    }

    /**
     * The lock guards the emptiness check and the library registration, so the fill happens only
     * while the name list is still empty.
     */
    static final void InitCharsets() 
    {
        CharsetsNamesLock.Acquire();
        try {
            if (CharsetsNames.GetCount() == 0) 
            {
                SBChSConvCharsets.Initialize();
                // The library calls back into RegisterCharsetLibraryProc by reflection, so its
                // name and five parameter types must match that method's signature.
                SBChSConvBase.RegisterCharsetLibrary(new TCharsetLibraryRegProc(SBChSConv.class, "RegisterCharsetLibraryProc", new Class[] { String.class, String.class, 
                    String.class, Class.class, TCharsetCreateProc.class }));
            }
        }
        finally {
            CharsetsNamesLock.Release();
        }
    }

    /**
     * Swaps the two bytes of a 16-bit value, e.g. 0x1234 becomes 0x3412; the masks stop sign
     * extension from leaking into the result.
     */
    static final short SwapWord(short Value) 
    {
        short result = 0;
        result = (short)(((Value & 0xff) << 8) | 
            ((Value >>> 8) & 0xff));
        return result;
    }

    /**
     * Reverses the four bytes, e.g. 0x11223344 gives 0x11 + 0x330000 + 0x44000000 + 0x2200 =
     * 0x44332211.
     */
    static final int SwapLong(int Value) 
    {
        int result = 0;
        result = ((Value >>> 24) | 
            ((Value & 0xff00) << 8) | 
            ((Value & 0xff) << 24) | 
            ((Value & 0xff0000) >>> 8));
        return result;
    }

    static 
    {
        UT8LeadBytes[0] = 0x0;
        UT8LeadBytes[1] = 0x0;
        UT8LeadBytes[2] = ((byte)0xc0);
        UT8LeadBytes[3] = ((byte)0xe0);
        UT8LeadBytes[4] = ((byte)0xf0);
        UT8LeadBytes[5] = ((byte)0xf8);
        UT8LeadBytes[6] = ((byte)0xfc);
        UT8LeadMasks[0] = 0x0;
        UT8LeadMasks[1] = ((byte)0x7f);
        UT8LeadMasks[2] = ((byte)0x1f);
        UT8LeadMasks[3] = ((byte)0xf);
        UT8LeadMasks[4] = ((byte)0x7);
        UT8LeadMasks[5] = ((byte)0x3);
        UT8LeadMasks[6] = ((byte)0x1);
        UTF8Ranges[0] = 0x0;
        UTF8Ranges[1] = 0x0;
        UTF8Ranges[2] = 0x80;
        UTF8Ranges[3] = 0x800;
        UTF8Ranges[4] = 0x10000;
        UTF8Ranges[5] = 0x200000;
        UTF8Ranges[6] = 0x4000000;
        {
            // The 64 characters of the standard Base64 alphabet, copied into the 65-slot
            // Base64Chars array.
            String base64string = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            char[] chars = new char[65];
            system.fpc_unicodestr_to_widechararray(chars, base64string);
            system.fpc_copy_shallow_array(chars, Base64Chars, -1, -1);
        }
        system.fpc_bitset_copy(system.fpc_bitset_from_string("d\0\u81cf\uffe1\u7fff\uffe0\u7fff\uffe0"), DirectSet);
        // The flag is cleared just before Initialize, so loading the class always performs the
        // first registration.
        bIsInit = false;
        Initialize();
    }

    /**
     * Unregisters the same eight classes that Initialize registers, in the same order.
     */
    private static final void SBCHSCONV_$$_finalize() 
    {
        SBChSConvBase.UnregisterCharset(TPlUTF32.class);
        SBChSConvBase.UnregisterCharset(TPlUTF32BE.class);
        SBChSConvBase.UnregisterCharset(TPlUTF16.class);
        SBChSConvBase.UnregisterCharset(TPlUTF16BE.class);
        SBChSConvBase.UnregisterCharset(TPlUTF8.class);
        SBChSConvBase.UnregisterCharset(TPlUTF7.class);
        SBChSConvBase.UnregisterCharset(TPlASCII.class);
        SBChSConvBase.UnregisterCharset(TPlISO_8859_1.class);
    }
}
