/*
 * Describes ISO-8859-1 as Western European, also named ISO8859-1 and LATIN1.
 */
package ObnoRix.Base;

public class TPlISO_8859_1 extends TPlCharset
{
    public TPlISO_8859_1()
    {
        super("Western European", "Western European (ISO)", "ISO-8859-1,ISO8859-1,LATIN1");
    }
}
