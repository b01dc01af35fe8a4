/*
 * Describes UTF-7 in the Unicode category, also accepted as UTF7.
 */
package ObnoRix.Base;

public class TPlUTF7 extends TPlCharset
{
    public TPlUTF7()
    {
        super("Unicode", "Unicode (UTF-7)", "UTF-7,UTF7");
    }
}
