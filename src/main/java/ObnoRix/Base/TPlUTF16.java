/*
 * Describes UTF-16 in the Unicode category, with UTF-16LE and UNICODE as aliases.
 */
package ObnoRix.Base;

public class TPlUTF16 extends TPlCharset
{
    public TPlUTF16()
    {
        super("Unicode", "Unicode (UTF-16)", "UTF-16,UTF-16LE,UNICODE");
    }
}
