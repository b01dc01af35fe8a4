/*
 * Outcomes a DataConnection reports: connected, closed by disconnect, or failed to connect.
 */
package Connection;

public enum DataConnectionEventType {
	CONNECTED, DISCONNECTED, DOWN
}
