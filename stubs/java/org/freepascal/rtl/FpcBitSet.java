// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

import java.util.BitSet;

public class FpcBitSet extends BitSet
{
	public FpcBitSet() {}

	public FpcBitSet(int nbits)
	{
		super(nbits);
	}
}
