/*
 * Plain holder for a timestamp reply's server status, failure info and CMS bytes.
 */
package ObnoRix.Base;

public class TElTSPReply
{
	public int ServerResult;
	public int FailureInfo;
	public byte[] ReplyCMS;
}
