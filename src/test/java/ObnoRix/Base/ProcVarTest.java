/*
 * Tests the callback wrappers TJNotifyEvent and TEnumCharsetsProc. invoke must pass its arguments
 * to the bound lambda in order and return its result. An exception the lambda throws must reach
 * the caller as the same instance.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProcVarTest
{
	@Test
	public void NotifyEventCallsBoundCallback()
	{
		// A one-element array lets the lambda record the sender, since a lambda cannot assign a
		// local variable.
		Object[] seen = new Object[1];
		new TJNotifyEvent(Sender -> seen[0] = Sender).invoke("sender");
		assertEquals("sender", seen[0]);
	}

	@Test
	public void EnumCharsetsProcPassesArgumentsAndReturnsResult()
	{
		StringBuilder log = new StringBuilder();
		Object data = new Object();
		TEnumCharsetsProc proc = new TEnumCharsetsProc((Category, Description, Name, Aliases, UserData) -> {
			log.append(Category).append('|').append(Description).append('|').append(Name).append('|').append(Aliases);
			return UserData == data;
		});
		assertTrue(proc.invoke("Unicode", "UTF-8", "utf-8", "utf8", data));
		assertEquals("Unicode|UTF-8|utf-8|utf8", log.toString());
		assertFalse(proc.invoke("a", "b", "c", "d", null));
	}

	@Test
	public void CallbackExceptionReachesCaller()
	{
		IllegalStateException thrown = new IllegalStateException("stop");
		try
		{
			new TJNotifyEvent(Sender -> { throw thrown; }).invoke(null);
			fail();
		}
		catch (IllegalStateException e)
		{
			assertSame(thrown, e);
		}
	}
}
