/*
 * Record holding an object reference, a lock count and an unlock time; fpcDeepCopy copies all
 * three by reference, so copies share the same object and Date.
 */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.TObject;

public final class THashItem extends FpcBaseRecordType
{
    public TObject fDataRef;

    public int fLockCount;

    public Date fUnLockedTime;

    @Override
    public final void fpcDeepCopy(final FpcBaseRecordType obj)
    {
        THashItem dst = (THashItem) obj;
        dst.fDataRef = fDataRef;
        dst.fLockCount = fLockCount;
        dst.fUnLockedTime = fUnLockedTime;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
