/*
 * Padding choice; TElSymmetricCrypto adds padding only for cpPKCS5.
 */
package ObnoRix.Base;

public enum TSBSymmetricCipherPadding
{
    cpNone, cpPKCS5
}
