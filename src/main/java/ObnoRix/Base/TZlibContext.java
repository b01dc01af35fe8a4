package ObnoRix.Base;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

// state of one SBZlib compression or decompression
public class TZlibContext
{
	Deflater FDeflater;
	Inflater FInflater;

	public TZlibContext() {}
}
