/*
 * Describes big-endian UTF-32 in the Unicode category, under the single name UTF-32BE.
 */
package ObnoRix.Base;

public class TPlUTF32BE extends TPlCharset
{
    public TPlUTF32BE()
    {
        super("Unicode", "Unicode (UTF-32 Big-Endian)", "UTF-32BE");
    }
}
