/*
 * Stream access modes for ASN.1 reading; saStoreStream is the only one defined.
 */
package ObnoRix.Base;

public enum TSBASN1StreamAccess
{
	saStoreStream
}
