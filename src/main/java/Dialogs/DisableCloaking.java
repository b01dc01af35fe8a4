/*
 * Shows a modal, fixed-size dialog explaining how to remove the system proxy settings by hand,
 * with buttons that act on them. Clear Proxy calls ProxyPerformer.disableProxy directly, Uninstall
 * only pops up a message naming the command to run, and OK hides the dialog. All components are
 * placed by one GroupLayout on contentPanel; pack then sizes the window, and it is centred on the
 * given frame.
 */
package Dialogs;

import Proxy.ProxyPerformer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

import main.Main;

import org.jdesktop.swingx.JXLabel;

/**
 * Created without an owner window; the frame passed to the constructor is used only for
 * positioning.
 */
public class DisableCloaking extends JDialog {

	/**
	 * Holds every visible component, including buttonPane, since the content pane's BorderLayout
	 * receives only this panel, in its centre.
	 */
	private final JPanel contentPanel = new JPanel();
	private JButton btnClearProxy;
	private JXLabel lblInstructions;
	private JXLabel lblIfAfterUsing;
	private JLabel label;
	private JXLabel lblOpenSystemPreferences;
	private JPanel buttonPane;

	/**
	 * Create the dialog.
	 */
	public DisableCloaking(JFrame mainFrame) {
		setResizable(false);
		setModal(true);
		setTitle("Disable Cloaking");
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Empty label that only occupies the left end of the first row, ahead of the stretchable
		// gap before the wrapped text.
		label = new JLabel("");

		lblInstructions = new JXLabel("Intructions for manual proxy clearing:");

		lblIfAfterUsing = new JXLabel(
				" If after using this version of Identity Cloaker and disconnecting it you find that you no longer can access the Internet (open web pages etc) and/or that Identity Cloaker itself is not able to connect to the main server and verify the access key, do not panic as the solution is simple.");
		// Line wrap lets the long text flow into the fixed 659 by 51 box given to it in the
		// layout; the second block below gets 610 by 80.
		lblIfAfterUsing.setLineWrap(true);

		lblOpenSystemPreferences = new JXLabel(
				"Open System Preferences and, depending on your connection type, either under Airport (if connected via WIFI) or under Ethernet/LAN, click Proxies, uncheck the tick marks next to HTTP, HTTPS and eventually also FTP proxy and click Apply. Everything should work again then. The programmer knows about this problem and is already working on a solution.");
		lblOpenSystemPreferences.setLineWrap(true);

		buttonPane = new JPanel();
		// buttonPane is placed by the GroupLayout like any other component, below the instruction
		// text, rather than on the content pane's south edge.
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Pressing Enter anywhere in the dialog triggers OK and hides it.
		getRootPane().setDefaultButton(okButton);

		// Holds the Clear Proxy and Uninstall buttons; it keeps JPanel's default FlowLayout and is
		// held at its preferred size in the layout.
		JPanel panel = new JPanel();
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// Each row is a sequential group with a fixed gap of a few hundred pixels on one side and
		// a stretchable container gap on the other, which places the narrow components near the
		// middle of the wide text blocks.
		gl_contentPanel
				.setHorizontalGroup(gl_contentPanel
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								Alignment.LEADING,
								gl_contentPanel
										.createSequentialGroup()
										.addComponent(label)
										.addPreferredGap(
												ComponentPlacement.RELATED,
												131, Short.MAX_VALUE)
										.addComponent(lblIfAfterUsing,
												GroupLayout.PREFERRED_SIZE,
												659, GroupLayout.PREFERRED_SIZE)
										.addGap(120))
						.addGroup(
								gl_contentPanel
										.createSequentialGroup()
										.addContainerGap(353, Short.MAX_VALUE)
										.addComponent(panel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(342))
						.addGroup(
								gl_contentPanel
										.createSequentialGroup()
										.addGap(421)
										.addComponent(buttonPane,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE).addGap(410))
						.addGroup(
								gl_contentPanel
										.createSequentialGroup()
										.addContainerGap(370, Short.MAX_VALUE)
										.addComponent(lblInstructions,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(359))
						.addGroup(
								gl_contentPanel
										.createSequentialGroup()
										.addContainerGap(155, Short.MAX_VALUE)
										.addComponent(lblOpenSystemPreferences,
												GroupLayout.PREFERRED_SIZE,
												610, GroupLayout.PREFERRED_SIZE)
										.addGap(145)));
		// Top to bottom: the first text block beside the empty label, the button panel, the
		// heading, the second text block, then the OK row.
		gl_contentPanel
				.setVerticalGroup(gl_contentPanel
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_contentPanel
										.createSequentialGroup()
										.addGroup(
												gl_contentPanel
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																gl_contentPanel
																		.createSequentialGroup()
																		.addGap(23)
																		.addComponent(
																				label))
														.addGroup(
																gl_contentPanel
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				lblIfAfterUsing,
																				GroupLayout.PREFERRED_SIZE,
																				51,
																				GroupLayout.PREFERRED_SIZE)))
										.addGap(11)
										.addComponent(panel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(8)
										.addComponent(lblInstructions,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGap(11)
										.addComponent(lblOpenSystemPreferences,
												GroupLayout.PREFERRED_SIZE, 80,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(buttonPane,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(35, Short.MAX_VALUE)));

		btnClearProxy = new JButton("Clear Proxy");
		panel.add(btnClearProxy);

		JButton btnUninstalPrivoxy = new JButton("Uninstall privoxy");
		// Runs nothing itself; it only shows the instruction, parented on Main.frame rather than
		// on this dialog.
		btnUninstalPrivoxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane
						.showMessageDialog(
								Main.frame,
								"Please run \"sudo ./uninstall.commnad\" at /Applications/Identity Cloaker  to uinstall privoxy",
								"Information", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		panel.add(btnUninstalPrivoxy);
		// Clearing happens without confirmation, and the dialog stays open afterwards.
		btnClearProxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProxyPerformer.disableProxy();
			}
		});
		contentPanel.setLayout(gl_contentPanel);
		// pack runs after the layout is installed, so the window takes its preferred size from the
		// fixed widths above.
		pack();
		// Centred after pack, so the final size is used for the position.
		setLocationRelativeTo(mainFrame);
	}
}
