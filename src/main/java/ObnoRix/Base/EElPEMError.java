/*
 * EObnoRixError subtype that keeps a message and an error code, leaving the message unchanged.
 */
package ObnoRix.Base;

public class EElPEMError extends EObnoRixError
{
    public EElPEMError(String Message, int ErrorCode)
    {
        super(Message, ErrorCode);
    }
}
