/*
 * Tests that the comparer orders "name=address" entries by the part after the equals sign and puts
 * IPv6 addresses before IPv4 ones.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NameServersComparerTest
{
	@SuppressWarnings("unchecked")
	@Test
	public void SortsIPv6ServersFirst()
	{
		List<String> servers = Arrays.asList("a=10.0.0.1", "b=fe80::1", "c=192.168.1.1", "d=2001:db8::53");
		servers.sort(new NameServersComparer());
		// List.sort is stable, so entries in the same group keep their input order: b before d,
		// and a before c.
		assertEquals(Arrays.asList("b=fe80::1", "d=2001:db8::53", "a=10.0.0.1", "c=192.168.1.1"), servers);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void ValueIsTakenAfterTheEqualsSign()
	{
		NameServersComparer cmp = new NameServersComparer();
		// the name part is ignored, and an entry without '=' counts as empty
		assertEquals(1, cmp.compare("a:b=10.0.0.1", "x=::1"));
		assertEquals(0, cmp.compare("fe80::1", "10.0.0.1"));
	}
}
