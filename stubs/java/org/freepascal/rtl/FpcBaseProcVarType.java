// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FpcBaseProcVarType implements Cloneable
{
	public TMethod method;

	public FpcBaseProcVarType()
	{
		method = new TMethod();
	}

	public FpcBaseProcVarType(TMethod m)
	{
		method = new TMethod();
		if (m != null)
			m.fpcDeepCopy(method);
	}

	// Binds a method by name; a Class as inst binds a static (class) method of that class.
	public FpcBaseProcVarType(Object inst, String methodName, Class[] argTypes)
	{
		method = new TMethod();
		method.data = inst;
		for (Class c = inst instanceof Class ? (Class) inst : inst.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod(methodName, argTypes);
				m.setAccessible(true);
				method.code = m;
				return;
			}
			catch (NoSuchMethodException e) {}
		}
		throw new IllegalArgumentException("Method not found: " + methodName);
	}

	// A class method takes its class as one more first argument (Self).
	protected Object invokeObjectFunc(Object[] args)
	{
		if (method.code.getParameterCount() != args.length)
		{
			Object[] full = new Object[args.length + 1];
			full[0] = method.data;
			System.arraycopy(args, 0, full, 1, args.length);
			args = full;
		}
		try
		{
			return method.code.invoke(method.data, args);
		}
		catch (InvocationTargetException e)
		{
			throw FpcBaseProcVarType.<RuntimeException>sneakyThrow(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

	public void fpcDeepCopy(FpcBaseProcVarType result)
	{
		method.fpcDeepCopy(result.method);
	}
}
