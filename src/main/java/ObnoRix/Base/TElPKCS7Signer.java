package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Signer extends TObject
{
	public TElPKCS7Signer()
	{
	}
}
