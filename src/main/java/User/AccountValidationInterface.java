/*
 * Callback from AccountValidation after its check, on the Swing event thread.
 */
package User;

public interface AccountValidationInterface {
	void accountValidated(AccountValidation worker, User user);
}
