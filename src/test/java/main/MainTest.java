/*
 * Drives the whole application from main through its Swing window. An observer feeds the
 * connection event types into a queue. Each click on the connect button must produce the expected
 * event and status text: DOWN while nothing listens, CONNECTED and then DISCONNECTED once
 * CloakStandIn is running. The test then fills in the account dialog and checks that the account
 * label changes and that the user name is saved.
 */
package main;

import static mainGui.SwingHelp.find;
import static mainGui.SwingHelp.waitFor;
import static org.junit.Assert.*;

import Connection.DataConnectionEventType;

import Dialogs.AccountInformation;

import Settings.Settings;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CloakStandIn;

public class MainTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/**
	 * The queue is filled by whatever thread notifies the observers and drained by click, so the
	 * test blocks until an event arrives.
	 */
	final BlockingQueue<DataConnectionEventType> events = new LinkedBlockingQueue<DataConnectionEventType>();

	/**
	 * Clicks on the event thread, then waits up to 20 seconds for the next event. A timeout gives
	 * null and fails the assertion. The status label is read on the event thread only after the
	 * event has arrived.
	 */
	void click(JButton button, DataConnectionEventType expected, String status) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
		assertEquals(expected, events.poll(20, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> assertEquals(status, Main.statusLabel.getText()));
	}

	@Test
	public void mainWindowConnectsAndChangesTheAccount() throws Exception {
		// Pointing user.home at an empty temporary folder makes the application load and save its
		// settings there.
		System.setProperty("user.home", home.getRoot().getPath());
		Main.main(new String[0]);
		// The observer is added after main returns, so events fired earlier are not seen.
		Main.connection.addObserver(e -> events.add(e.type));
		SwingUtilities.invokeAndWait(() -> assertTrue(Main.frame.isShowing()));
		click(Main.connectButton, DataConnectionEventType.DOWN, "Server unreachable");
		// Port 0 lets the system choose a free port for the account check. The cloaking side still
		// takes port 4040.
		CloakStandIn standIn = new CloakStandIn(0, Arrays.asList("DEMO:DEMO", "alice:secret"));
		try {
			click(Main.connectButton, DataConnectionEventType.CONNECTED, "Connected");
			click(Main.connectButton, DataConnectionEventType.DISCONNECTED, "Disconnected");

			Settings.mainServer = "http://127.0.0.1:" + standIn.account.getAddress().getPort();
			// invokeLater lets the test thread go on and look for the dialog instead of waiting
			// for editAccount.
			SwingUtilities.invokeLater(Main::editAccount);
			AccountInformation[] dlg = new AccountInformation[1];
			// The one-element array lets the lambda keep the dialog it found. The assignment
			// inside anyMatch is never null, so it only records the match.
			waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(
					w -> w.isShowing() && w instanceof AccountInformation && (dlg[0] = (AccountInformation) w) != null));
			SwingUtilities.invokeAndWait(() -> {
				List<JTextField> fields = find(dlg[0].getContentPane(), JTextField.class);
				fields.get(0).setText("alice");
				fields.get(1).setText("secret");
				// The first exact-class JButton of the dialog is clicked after the name and
				// password are typed.
				find(dlg[0].getContentPane(), JButton.class).get(0).doClick();
			});
			waitFor(() -> Main.accountLabel.getText().equals("Account: full"));
			assertEquals("Account: full", Main.accountLabel.getText());
			// Reloading from disk shows the new user name was saved, not just held in memory.
			Settings.load();
			assertEquals("alice", Settings.user.getUsername());
		} finally {
			standIn.close();
		}
	}
}
