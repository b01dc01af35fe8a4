/*
 * Callable wrapper for a one-argument notification taking a sender; it can target an object method
 * by name, a TMethod or a Callback, and invoke forwards the sender through invokeObjectFunc.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TJNotifyEvent extends FpcBaseProcVarType
{
    public TJNotifyEvent(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    public TJNotifyEvent()
    {
        super();
    }

    public TJNotifyEvent(final TMethod method)
    {
        super(method);
    }

    public final void invoke(Object Sender)
    {
        invokeObjectFunc(new Object[] { Sender });
    }

    public TJNotifyEvent(final Callback cb)
    {
        // Binds to TJNotifyEventCallback by name with a single Object parameter.
        super(cb, "TJNotifyEventCallback", new Class[] { Object.class });

    }

    public static interface Callback
    {
        void TJNotifyEventCallback(Object Sender);
    }
}
