/*
 * Mutable record for one charset entry: category, description, name and alias list as text, plus a
 * TPlCharset subclass and a TCharsetCreateProc. The four strings start empty, but the handle and
 * create procedure start null, so a reader must check those two before using them.
 */
package ObnoRix.Base;

public class TPlCharsetInfo
{
    private String FCategory = "";
    private String FDescription = "";
    private String FName = "";
    /**
     * Comma-separated, canonical name first, in the same form the TPlCharset subclasses pass to
     * their base.
     */
    private String FAliases = "";
    private Class<? extends TPlCharset> FHandle;
    private TCharsetCreateProc FCreateProc;

    public String GetCategory() { return FCategory; }
    public void SetCategory(String Value) { FCategory = Value; }
    public String GetDescription() { return FDescription; }
    public void SetDescription(String Value) { FDescription = Value; }
    public String GetName() { return FName; }
    public void SetName(String Value) { FName = Value; }
    public String GetAliases() { return FAliases; }
    public void SetAliases(String Value) { FAliases = Value; }
    /**
     * Holds the class itself, not an instance.
     */
    public Class<? extends TPlCharset> GetHandle() { return FHandle; }
    public void SetHandle(Class<? extends TPlCharset> Value) { FHandle = Value; }
    public TCharsetCreateProc GetCreateProc() { return FCreateProc; }
    public void SetCreateProc(TCharsetCreateProc Value) { FCreateProc = Value; }
}
