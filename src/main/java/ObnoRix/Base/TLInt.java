/*
 * Object holding a sign flag, a length and a fixed 768-element int digit array.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TLInt extends TObject
{
    public int Length;

    public int[] Digits = new int[768];

    public boolean Sign;

    public static void fpc_init_typed_consts_helper()
    {
    }

}
