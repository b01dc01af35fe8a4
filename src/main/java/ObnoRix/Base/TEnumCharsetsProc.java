/*
 * Callable wrapper for a function taking category, description, name, aliases and user data and
 * returning a boolean. It can target an object method by name, a TMethod, or a Callback
 * implementation, and invoke forwards the five values through invokeObjectFunc.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TEnumCharsetsProc extends FpcBaseProcVarType
{
    public TEnumCharsetsProc(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    public TEnumCharsetsProc()
    {
        super();
    }

    public TEnumCharsetsProc(final TMethod method)
    {
        super(method);
    }

    /**
     * Unboxes the result as Boolean, so the target must return a non-null boolean.
     */
    public final boolean invoke(String Category, String Description, String Name, String Aliases,
            Object UserData)
    {
        boolean result;
        result = (Boolean) invokeObjectFunc(new Object[] { Category, Description, Name, Aliases,
                UserData });
        return result;
    }

    public TEnumCharsetsProc(final Callback cb)
    {
        // Binds to the Callback method by its name and its five parameter types, which must match
        // the interface below.
        super(cb, "TEnumCharsetsProcCallback",
                new Class[] { String.class, String.class, String.class, String.class, Object.class });

    }

    public static interface Callback
    {
        boolean TEnumCharsetsProcCallback(String Category, String Description, String Name,
                String Aliases, Object UserData);
    }
}
