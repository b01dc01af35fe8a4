/*
 * Describes big-endian UTF-16 in the Unicode category, under the single name UTF-16BE.
 */
package ObnoRix.Base;

public class TPlUTF16BE extends TPlCharset
{
    public TPlUTF16BE()
    {
        super("Unicode", "Unicode (UTF-16 Big-Endian)", "UTF-16BE");
    }
}
