// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

public final class AnsistringClass
{
	private final byte[] fdata;

	public AnsistringClass(byte[] data)
	{
		fdata = data;
	}

	public static AnsistringClass CreateFromLiteralStringBytes(String u, short codePage)
	{
		byte[] b = new byte[u.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) u.charAt(i);
		return new AnsistringClass(b);
	}

	public int length()
	{
		return fdata.length;
	}

	public byte[] getBytes()
	{
		return fdata;
	}

	@Override
	public String toString()
	{
		return system.fpc_ansistr_to_unicodestr(this);
	}
}
