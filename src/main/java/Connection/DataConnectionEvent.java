package Connection;

import Server.SshServer;

/**
 * What happened to the connection with the cloaking server. When encrypted is set, the traffic goes
 * through the encrypted tunnel that listens on the local port.
 */
public class DataConnectionEvent {
	public DataConnectionEventType type;
	public SshServer server;
	public boolean encrypted;
	public int port;

	public DataConnectionEvent(DataConnectionEventType type, SshServer server, boolean encrypted, int port) {
		this.type = type;
		this.server = server;
		this.encrypted = encrypted;
		this.port = port;
	}
}
