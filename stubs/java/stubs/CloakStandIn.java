// Stand-in for the main server's account check and the cloaking server's port 4040, on loopback only.
// Start: java stubs.CloakStandIn ACCOUNT_PORT USER:PASSWORD... (the accepted pairs, e.g. DEMO:DEMO)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class CloakStandIn {
	public final HttpServer account;
	public final ServerSocket cloak;
	private final Thread acceptor;

	/** Answers 200 to an accepted Basic "user:password" pair and 403 to any other. */
	public CloakStandIn(int accountPort, List<String> accepted) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		account = HttpServer.create(new InetSocketAddress(loopback, accountPort), 0);
		account.createContext("/account", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String pair = auth == null ? "" : new String(Base64.getDecoder().decode(auth.substring(6)));
			exchange.sendResponseHeaders(accepted.contains(pair) ? 200 : 403, -1);
			exchange.close();
		});
		account.start();
		cloak = new ServerSocket(4040, 50, loopback);
		acceptor = new Thread(() -> {
			try {
				while (true) {
					cloak.accept();
				}
			} catch (IOException e) {
				// closed
			}
		});
		acceptor.start();
	}

	/** Returns once port 4040 is free again: the socket is released only when the accepting thread wakes. */
	public void close() throws IOException, InterruptedException {
		account.stop(0);
		cloak.close();
		acceptor.join();
	}

	public static void main(String[] args) throws IOException {
		new CloakStandIn(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
		System.out.println("Account check on 127.0.0.1:" + args[0] + ", cloaking port on 127.0.0.1:4040");
	}
}
