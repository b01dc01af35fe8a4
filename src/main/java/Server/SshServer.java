/*
 * Immutable holder for a remote host's IP text, set once at construction.
 */
package Server;

public class SshServer {
	private final String remoteHostIp;

	public SshServer(String remoteHostIp) {
		this.remoteHostIp = remoteHostIp;
	}

	public String getRemoteHostIp() {
		return remoteHostIp;
	}
}
