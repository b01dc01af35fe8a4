/*
 * Describes UTF-32 in the Unicode category, with UTF-32LE as its alias.
 */
package ObnoRix.Base;

public class TPlUTF32 extends TPlCharset
{
    public TPlUTF32()
    {
        super("Unicode", "Unicode (UTF-32)", "UTF-32,UTF-32LE");
    }
}
