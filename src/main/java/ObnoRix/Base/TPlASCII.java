/*
 * Describes US-ASCII in the Western European category, with ASCII as an alias.
 */
package ObnoRix.Base;

public class TPlASCII extends TPlCharset
{
    public TPlASCII()
    {
        super("Western European", "US-ASCII", "US-ASCII,ASCII");
    }
}
