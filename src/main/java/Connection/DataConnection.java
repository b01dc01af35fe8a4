/*
 * Keeps one TCP socket to the cloaking server and reports what happens to it to every registered
 * observer, on the calling thread. connect builds the server from Settings, dials it and fires
 * CONNECTED or DOWN. disconnect closes the socket, clears it and fires DISCONNECTED, so
 * isConnected turns false.
 */
package Connection;

import Server.SshServer;

import Settings.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The connection with the cloaking server's port 4040. Tells its observers when it is up, down or
 * closed.
 */
public class DataConnection {
	private final ArrayList<IDataConnectionObserver> observers = new ArrayList<IDataConnectionObserver>();
	private SshServer server;
	private Socket socket;

	public void addObserver(IDataConnectionObserver observer) {
		observers.add(observer);
	}

	public synchronized boolean isConnected() {
		return socket != null;
	}

	void fire(DataConnectionEventType type) {
		DataConnectionEvent event = new DataConnectionEvent(type, server, false, Settings.localPort);
		for (IDataConnectionObserver observer : observers) {
			observer.OnEvent(event);
		}
	}

	public synchronized void connect() {
		server = new SshServer(Settings.cloakingServer);
		Socket s = new Socket();
		try {
			// The timeout is ten seconds. On failure, socket keeps its earlier value and observers
			// get DOWN.
			s.connect(new InetSocketAddress(server.getRemoteHostIp(), 4040), 10000);
			socket = s;
			fire(DataConnectionEventType.CONNECTED);
		} catch (IOException e) {
			fire(DataConnectionEventType.DOWN);
		}
	}

	public synchronized void disconnect() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		fire(DataConnectionEventType.DISCONNECTED);
	}
}
