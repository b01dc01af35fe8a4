/*
 * Describes UTF-8 in the Unicode category, also accepted as UTF8.
 */
package ObnoRix.Base;

public class TPlUTF8 extends TPlCharset
{
    public TPlUTF8()
    {
        super("Unicode", "Unicode (UTF-8)", "UTF-8,UTF8");
    }
}
