/*
 * Starts the client: loads Settings, attaches three observers to one shared DataConnection, and
 * builds the Swing window on the event thread. Button clicks run connect or disconnect on a new
 * thread. The connection's events come back through invokeLater to update the labels and enable
 * the button again. Settings.load must run before the window is built, because showAccount reads
 * Settings.user.
 */
package main;

import Connection.DataConnection;
import Connection.DataConnectionEventType;

import Dialogs.AccountInformation;
import Dialogs.DisableCloaking;

import Proxy.PrivoxyManager;
import Proxy.ProxyPerformer;

import Settings.Settings;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import mainGui.settings.SettingsDialog;

/**
 * The start: loads the settings and opens the main window.
 */
public class Main {
	public static JFrame frame;
	static final DataConnection connection = new DataConnection();
	static JLabel statusLabel;
	static JLabel accountLabel;
	static JButton connectButton;

	public static void main(String[] args) {
		Settings.load();
		connection.addObserver(new PrivoxyManager());
		connection.addObserver(new ProxyPerformer());
		// Events may arrive on a worker thread, so the UI update is moved onto the event thread.
		connection.addObserver(event -> SwingUtilities.invokeLater(() -> showConnection(event.type)));
		SwingUtilities.invokeLater(Main::createWindow);
	}

	static void createWindow() {
		frame = new JFrame("Security");
		JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		statusLabel = new JLabel("Disconnected");
		panel.add(statusLabel);
		accountLabel = new JLabel();
		showAccount();
		panel.add(accountLabel);
		// Kept in a field because toggleConnection and showConnection change it later.
		connectButton = addButton(panel, "Connect", e -> toggleConnection());
		addButton(panel, "Settings", e -> new SettingsDialog(frame).setVisible(true));
		addButton(panel, "Account", e -> editAccount());
		addButton(panel, "Disable Cloaking", e -> new DisableCloaking(frame).setVisible(true));
		frame.setContentPane(panel);
		// Closing goes through exit(), so the confirmation and the disconnect happen first.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	static JButton addButton(JPanel panel, String text, ActionListener action) {
		JButton button = new JButton(text);
		button.addActionListener(action);
		panel.add(button);
		return button;
	}

	static void toggleConnection() {
		// Stays disabled until a connection event enables it again, which stops a second click
		// while a connect or disconnect is running.
		connectButton.setEnabled(false);
		// The choice is made on the event thread at click time; the slow call runs on its own
		// thread so the window stays responsive.
		new Thread(connection.isConnected() ? connection::disconnect : connection::connect).start();
	}

	static void showConnection(DataConnectionEventType type) {
		boolean up = type == DataConnectionEventType.CONNECTED;
		// Any event type other than CONNECTED or DOWN shows Disconnected.
		statusLabel.setText(up ? "Connected" : type == DataConnectionEventType.DOWN
				? "Server unreachable" : "Disconnected");
		connectButton.setText(up ? "Disconnect" : "Connect");
		connectButton.setEnabled(true);
	}

	static void editAccount() {
		AccountInformation dlg = new AccountInformation(frame);
		dlg.setVisible(true);
		// Settings are written only when the dialog marks the account valid.
		if (dlg.valid) {
			Settings.save();
		}
		// The label is refreshed only when the dialog sets downOrUpGrade.
		if (dlg.downOrUpGrade) {
			showAccount();
		}
	}

	static void showAccount() {
		// Any username other than DEMO counts as a full account.
		accountLabel.setText(Settings.user.isDemo() ? "Account: demo mode" : "Account: full");
	}

	static void exit() {
		// With askOnExit off the program exits without asking; answering No or closing the dialog
		// cancels.
		if (Settings.askOnExit && JOptionPane.showConfirmDialog(frame, "Do you really want to exit?",
				"Exit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		if (connection.isConnected()) {
			// Disconnects on this thread, so the connection is down before System.exit ends the
			// process.
			connection.disconnect();
		}
		System.exit(0);
	}
}
