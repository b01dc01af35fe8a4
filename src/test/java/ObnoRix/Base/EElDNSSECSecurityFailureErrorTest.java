/*
 * Checks that the DNSSEC failure error built from status byte 4 names BOGUS in its message,
 * reports code 42834 and returns the status unchanged.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import org.junit.Test;

public class EElDNSSECSecurityFailureErrorTest
{
	@Test
	public void BogusStatusGivesMessageAndCode()
	{
		EElDNSSECSecurityFailureError e = new EElDNSSECSecurityFailureError((byte) 4);
		assertEquals("Host name was resolved with unacceptable security status: BOGUS", e.getMessage());
		assertEquals(42834, e.GetErrorCode());
		assertEquals(4, e.GetStatus());
	}
}
