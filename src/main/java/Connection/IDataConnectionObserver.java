/*
 * Callback that DataConnection calls, in registration order, for each event.
 */
package Connection;

public interface IDataConnectionObserver {
	void OnEvent(DataConnectionEvent event);
}
