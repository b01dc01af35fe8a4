package Dialogs;

import static mainGui.SwingHelp.find;
import static mainGui.SwingHelp.waitFor;
import static org.junit.Assert.*;

import Settings.Settings;

import User.AccountValidation;
import User.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CloakStandIn;

public class AccountInformationTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	CloakStandIn standIn;

	@Before
	public void start() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		Settings.load();
		// Port 0 lets the system pick a free port, which is then read back to build the server
		// URL.
		standIn = new CloakStandIn(0, Arrays.asList("DEMO:DEMO"));
		Settings.mainServer = "http://127.0.0.1:" + standIn.account.getAddress().getPort();
	}

	@After
	public void stop() throws Exception {
		standIn.close();
	}

	/**
	 * Starts validation with a callback that does nothing and returns the worker, so a test can
	 * block on get() for its result code.
	 */
	static AccountValidation check(User user) {
		AccountValidation worker = new AccountValidation((w, u) -> { }, user);
		worker.execute();
		return worker;
	}

	@Test
	public void okAcceptsUnchangedCredentialsAtOnceAndANewPairTheServerAccepts() throws Exception {
		// With the stored credentials unchanged, OK sets valid at once, without a round trip to
		// the server.
		AccountInformation unchanged = new AccountInformation(null);
		find(unchanged.getContentPane(), JButton.class).get(0).doClick();
		assertTrue(unchanged.valid);

		Settings.user = new User("alice", "secret");
		AccountInformation dlg = new AccountInformation(null);
		List<JTextField> fields = find(dlg.getContentPane(), JTextField.class);
		fields.get(0).setText("DEMO");
		fields.get(1).setText("DEMO");
		// The first button is taken as OK and the first two text fields as name and password. The
		// result arrives asynchronously, hence the waitFor before the asserts.
		find(dlg.getContentPane(), JButton.class).get(0).doClick();
		waitFor(() -> dlg.valid);
		assertTrue(dlg.valid);
		assertTrue(dlg.downOrUpGrade);
		assertEquals(new User("DEMO", "DEMO"), Settings.user);
	}

	@Test
	public void validationRejectsAWrongPairAndReportsAnUnreachableServer() throws Exception {
		assertEquals(0, (int) check(new User("DEMO", "wrong")).get());
		// Port 1 on loopback normally has no listener, so the connection fails and a negative code
		// is expected.
		Settings.mainServer = "http://127.0.0.1:1";
		assertTrue(check(new User("DEMO", "DEMO")).get() < 0);
	}

	@Test
	public void validationGoesThroughTheInternalProxyWithItsLogin() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The accept timeout makes the test fail after ten seconds, rather than hang, if no
			// request reaches the proxy.
			proxy.setSoTimeout(10000);
			Settings.useInternalProxy = true;
			Settings.proxyAddress = "127.0.0.1";
			Settings.proxyPort = proxy.getLocalPort();
			Settings.proxyRequiresAuth = true;
			Settings.proxyLogin = "a";
			Settings.proxyPassword = "b";
			AccountValidation worker = check(new User("DEMO", "DEMO"));
			StringBuilder head = new StringBuilder();
			try (Socket s = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Collects the request header lines up to the blank line that ends them, then
				// answers with an empty 200 response.
				for (String line; !(line = in.readLine()).isEmpty();) {
					head.append(line).append('\n');
				}
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
			assertEquals(1, (int) worker.get());
			// A request sent through a proxy names the full target URL, so the request line starts
			// with the server address followed by /account.
			assertTrue(head.toString().startsWith("GET " + Settings.mainServer + "/account "));
			assertTrue(head.toString().contains("\nProxy-Authorization: Basic YTpi\n"));
		}
	}
}
