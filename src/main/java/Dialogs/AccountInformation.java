/*
 * Asks for account credentials in a modal dialog prefilled from Settings.user and decides whether
 * the entered pair is accepted. Pressing Ok with unchanged credentials accepts at once. Otherwise
 * an AccountValidation worker is started and its outcome comes back through accountValidated,
 * which either shows an error or stores the new user in Settings.user. Callers read the public
 * valid and downOrUpGrade flags once the modal dialog has been hidden.
 */
package Dialogs;

import Settings.Settings;

import User.AccountValidation;
import User.AccountValidationInterface;
import User.User;

import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class AccountInformation extends JDialog implements AccountValidationInterface {
	private JTextField usernameField;
	private JTextField passwordField;
	/**
	 * Static, so each new instance replaces it; the button listeners and accountValidated all act
	 * on the most recently built dialog, not necessarily on the one holding the listener.
	 */
	private static AccountInformation dlg;
	/**
	 * Set to true only when a newly validated user differs from the previous one in demo status;
	 * nothing in this class resets it.
	 */
	public boolean downOrUpGrade = false;
	/**
	 * Becomes true when credentials are accepted; Cancel leaves it as it was, so it stays false
	 * for a fresh dialog that is dismissed.
	 */
	public boolean valid = false;

	/**
	 * Create the dialog.
	 */
	public AccountInformation(final Window mainWnd) {
		super(mainWnd);
		setTitle("Account Information");
		// Modal, so a caller's setVisible(true) blocks until one of the setVisible(false) calls
		// below, after which the flags can be read.
		setModal(true);

		setBounds(100, 100, 450, 186);
		setLocationRelativeTo(mainWnd);

		JLabel lblAccountInformation = new JLabel(
				"Identity Cloaker Account Information:");
		lblAccountInformation.setFont(new Font("Tahoma", Font.BOLD, 11));
		lblAccountInformation.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel lblUsername = new JLabel("Identity Cloaker Username:");

		usernameField = new JTextField();
		usernameField.setColumns(10);
		// Both fields start from the current Settings.user, so pressing Ok without edits takes the
		// equality shortcut below.
		usernameField.setText(Settings.user.getUsername());

		JLabel lblPassword = new JLabel("Identity Cloaker Password:");

		passwordField = new JTextField();
		passwordField.setColumns(10);
		passwordField.setText(Settings.user.getPassword());

		dlg = this;

		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String username = usernameField.getText();
				String password = passwordField.getText();
				User newUser = new User(username, password);
				// Compares with User.equals against the stored user; a match skips the server
				// check and is accepted directly.
				if (newUser.equals(Settings.user)) {
					dlg.setVisible(false);
					valid = true;
				} else {
					// Passes this dialog, which implements AccountValidationInterface, and changes
					// no flag here; the dialog stays open until accountValidated hides it on
					// success.
					new AccountValidation(dlg, newUser).execute();
				}
			}
		});

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only hides the dialog; valid, downOrUpGrade and Settings.user keep their values.
				dlg.setVisible(false);
			}
		});
		// Each row gets a fixed leading gap and a stretchable trailing container gap, so widening
		// the dialog adds space to the right of each row.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout
				.setHorizontalGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout.createSequentialGroup()
										.addGap(126).addComponent(lblAccountInformation)
										.addContainerGap(126, Short.MAX_VALUE))
						.addGroup(
								Alignment.TRAILING,
								groupLayout
										.createSequentialGroup()
										.addContainerGap(99, Short.MAX_VALUE)
										.addComponent(okButton,
												GroupLayout.PREFERRED_SIZE, 92,
												GroupLayout.PREFERRED_SIZE)
										.addGap(243))
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.TRAILING)
														.addGroup(
																groupLayout
																		.createSequentialGroup()
																		.addGap(106)
																		.addComponent(
																				lblUsername)
																		.addPreferredGap(
																				ComponentPlacement.RELATED,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				usernameField,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addComponent(
																cancelButton,
																GroupLayout.PREFERRED_SIZE,
																99,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(106, Short.MAX_VALUE))
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addGap(107)
										.addComponent(lblPassword)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(passwordField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(107, Short.MAX_VALUE)));
		// Vertically: title, username row, password row with its label pushed down 3 pixels to
		// line up with the field, then Ok and Cancel sharing a baseline.
		groupLayout
				.setVerticalGroup(groupLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblAccountInformation)
										.addGap(18)
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																lblUsername)
														.addComponent(
																usernameField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																passwordField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addGroup(
																groupLayout
																		.createSequentialGroup()
																		.addGap(3)
																		.addComponent(
																				lblPassword)))
										.addGap(18)
										.addGroup(
												groupLayout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																okButton)
														.addComponent(
																cancelButton))
										.addContainerGap(18, Short.MAX_VALUE)));
		getContentPane().setLayout(groupLayout);
	}

	/**
	 * Treats worker.get() as a status code: 0 means rejected credentials, a positive value means
	 * accepted, and a negative value means the server could not be reached. For example, a result
	 * of 1 for a demo user while the stored user is not demo sets downOrUpGrade and valid, then
	 * hides the dialog.
	 */
	public void accountValidated(AccountValidation worker, User user) {
		try {
			if (worker.get() == 0) {
				JOptionPane.showMessageDialog(
						dlg,
						"User credentials are invalid, check your login details, or contact customer support for assistance.\n For the demo mode, enter DEMO as the username and password.",
						"Error", JOptionPane.ERROR_MESSAGE);
			} else if (worker.get() > 0) {

				if (Settings.user.isDemo() != user.isDemo()) {
					downOrUpGrade = true;
				}
				// The flags and Settings.user are updated before hiding, so code resuming after
				// the modal setVisible call already sees the new user.
				valid = true;
				Settings.user = user;
				dlg.setVisible(false);
			} else {
				JOptionPane.showMessageDialog(dlg,
						"Connection to the main server failed.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (HeadlessException e) {
			// On any of these exceptions the error is only printed; the dialog stays open and no
			// flag changes.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

}
