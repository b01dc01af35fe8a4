/*
 * Keeps a static list of charset classes and offers them to a registration callback. Initialize
 * must run before the other methods, because they use the list it creates, and registering a class
 * twice has no effect. RegisterCharsetLibrary builds a throwaway instance of each class through
 * its no-argument constructor to read its category, description and aliases.
 */
package ObnoRix.Base;

public final class SBChSConvBase
{
    static ArrayList Charsets;

    public static final void Initialize()
    {
        if (Charsets == null)
            Charsets = new ArrayList();
    }

    public static final void RegisterCharset(Class<? extends TPlCharset> Charset)
    {
        if (!Charsets.contains(Charset))
            Charsets.Add(Charset);
    }

    public static final void UnregisterCharset(Class<? extends TPlCharset> Charset)
    {
        Charsets.remove(Charset);
    }

    /**
     * Hands every registered class, in registration order, to RegProc with its category,
     * description and aliases.
     */
    @SuppressWarnings("unchecked")
    public static final void RegisterCharsetLibrary(TCharsetLibraryRegProc RegProc)
    {
        // One create callback, naming CreateCharset with a Class parameter, is passed along with
        // every charset.
        TCharsetCreateProc CreateProc = new TCharsetCreateProc(SBChSConvBase.class, "CreateCharset",
            new Class[] { Class.class });
        for (int i = 0; i < Charsets.GetCount(); i++)
        {
            Class<? extends TPlCharset> Handle = (Class<? extends TPlCharset>)Charsets.GetItem(i);
            TPlCharset Charset = (TPlCharset)CreateCharset(Handle);
            RegProc.invoke(Charset.FCategory, Charset.FDescription, Charset.FAliases, Handle, CreateProc);
        }
    }

    static final IPlCharset CreateCharset(Class<? extends TPlCharset> Handle)
    {
        try {
            return Handle.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            // A missing or inaccessible no-argument constructor, or one that throws, surfaces as
            // an unchecked EObnoRixError.
            throw new EObnoRixError(e);
        }
    }
}
