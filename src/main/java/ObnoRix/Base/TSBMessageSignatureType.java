/*
 * Signature kinds: made with a public key pair, or a MAC.
 */
package ObnoRix.Base;

public enum TSBMessageSignatureType
{
	mstPublicKey, mstMAC
}
