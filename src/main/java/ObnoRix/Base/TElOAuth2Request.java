package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A request for the caller to send. FMethod: 0 nothing to send, 1 GET FURL (the authorization URL,
 * for the user's browser), 2 POST FBody to FURL. FHeader holds "Name: Value" lines.
 */
public class TElOAuth2Request extends TObject
{
	public int FMethod;
	
	public String FURL;
	
	public TElStringList FHeader = new TElStringList();
	
	public byte[] FBody;
	
	public TElOAuth2Request()
	{
	}
}
