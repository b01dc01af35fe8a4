package Connection;

import Server.SshServer;

/**
 * What happened to the connection with the cloaking server s. When enc is set, the traffic goes
 * through the encrypted tunnel that listens on the local port.
 */
public class DataConnectionEvent {
	public DataConnectionEventType type;
	public SshServer s;
	public boolean enc;
	public int port;

	public DataConnectionEvent(DataConnectionEventType type, SshServer s, boolean enc, int port) {
		this.type = type;
		this.s = s;
		this.enc = enc;
		this.port = port;
	}
}
