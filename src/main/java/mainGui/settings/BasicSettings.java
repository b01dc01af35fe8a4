/*
 * A settings tab for the local port and the ask-on-exit choice. getContentPanel lays out a
 * checkbox, a label and a ten-column text field with SpringLayout and fills them from
 * Settings.askOnExit and Settings.localPort. save parses the field and reads the checkbox back
 * into those two Settings fields.
 */
package mainGui.settings;

import Settings.Settings;

import Texts.Resources;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class BasicSettings extends SettingsTab {

	public JTextField localPort;
	public JCheckBox chckbxAlwaysAksMe;

	@Override
	protected JPanel getContentPanel() {
		JPanel content = new JPanel ();
		SpringLayout springLayout = new SpringLayout();
		content.setLayout(springLayout);
		chckbxAlwaysAksMe = new JCheckBox(
				Resources.getString("AlwaysAksMe"));
		springLayout.putConstraint(SpringLayout.NORTH, chckbxAlwaysAksMe, 10,
				SpringLayout.NORTH, content);
		springLayout.putConstraint(SpringLayout.WEST, chckbxAlwaysAksMe, 10,
				SpringLayout.WEST, content);
		content.add(chckbxAlwaysAksMe);

		JLabel lblLocalPort = new JLabel(Resources.getString("LocalPort"));
		springLayout.putConstraint(SpringLayout.NORTH, lblLocalPort, 15,
				SpringLayout.SOUTH, chckbxAlwaysAksMe);
		springLayout.putConstraint(SpringLayout.WEST, lblLocalPort, 0,
				SpringLayout.WEST, chckbxAlwaysAksMe);
		content.add(lblLocalPort);

		localPort = new JTextField();
		// The field starts 36 px to the right of the label, and its bottom edge is tied to the
		// label's bottom edge, so the two sit on one row.
		springLayout.putConstraint(SpringLayout.WEST, localPort, 36,
				SpringLayout.EAST, lblLocalPort);
		springLayout.putConstraint(SpringLayout.SOUTH, localPort, 0,
				SpringLayout.SOUTH, lblLocalPort);
		content.add(localPort);
		localPort.setColumns(10);
		localPort.setText(String.valueOf(Settings.localPort));
		chckbxAlwaysAksMe.setSelected(Settings.askOnExit);

		return content;
	}

	@Override
	protected String getQuickHelpText() {
		return Resources.getString("QuickHelpBassicSettings");
	}

	@Override
	String getTabName() {
		return Resources.getString("BasicSettings");
	}

	@Override
	String getTabToolTip() {
		return Resources.getString("BasicSettingsToolTip");
	}

	@Override
	void save() {
		// "8080" becomes 8080, but text such as "" or "80a" makes Integer.valueOf throw
		// NumberFormatException, and then askOnExit below is not written.
		Settings.localPort = Integer.valueOf(localPort.getText());
		Settings.askOnExit = chckbxAlwaysAksMe.isSelected();

	}

}
