/*
 * Marker interface for charset objects; it declares no methods.
 */
package ObnoRix.Base;

public interface IPlCharset
{
}
