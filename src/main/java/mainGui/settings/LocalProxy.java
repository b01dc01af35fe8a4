/*
 * A settings tab for the internal proxy: on/off, address, port, whether authentication is
 * required, and the username and password. getContentPanel fills each widget from Settings, sets
 * enabled states from the same values and arranges everything in a label-and-field FormLayout. Two
 * action listeners then keep the enabled states in step as the user toggles the checkboxes. save
 * copies all six values back into Settings whatever their enabled state, so values left in
 * disabled fields are still stored.
 */
package mainGui.settings;

import Settings.Settings;

import Texts.Resources;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class LocalProxy extends SettingsTab {
	private JTextField internalProxyAddress;
	private JTextField textFieldProxyUsername;
	private JTextField textFieldProxyPassword;
	private JCheckBox chckbxReqAuth;
	private JSpinner spinner;
	JCheckBox chckbxUseInternalProxy;

	@Override
	protected JPanel getContentPanel() {
		JPanel content = new JPanel();

		chckbxReqAuth = new JCheckBox("Requires Authentication");

		// A default JSpinner uses an integer number model, which the (Integer) cast on getValue in
		// save relies on.
		spinner = new JSpinner();

		chckbxUseInternalProxy = new JCheckBox("Use Internal Proxy");

		internalProxyAddress = new JTextField();

		textFieldProxyUsername = new JTextField();

		textFieldProxyPassword = new JTextField();

		chckbxUseInternalProxy.setSelected(Settings.useInternalProxy);
		internalProxyAddress.setText(Settings.proxyAddress);
		spinner.setValue(Settings.proxyPort);
		chckbxReqAuth.setSelected(Settings.proxyRequiresAuth);
		textFieldProxyUsername.setText(Settings.proxyLogin);
		textFieldProxyPassword.setText(Settings.proxyPassword);
		// Enabling follows two levels: address, port and the auth checkbox need the proxy on,
		// while username and password need both the proxy on and authentication required.
		internalProxyAddress.setEnabled(Settings.useInternalProxy);
		spinner.setEnabled(Settings.useInternalProxy);
		chckbxReqAuth.setEnabled(Settings.useInternalProxy);
		textFieldProxyUsername.setEnabled(Settings.useInternalProxy
				&& Settings.proxyRequiresAuth);
		textFieldProxyPassword.setEnabled(Settings.useInternalProxy
				&& Settings.proxyRequiresAuth);

		// The columns are a gap, a preferred-width label column, a gap and an 86 px field column.
		// The rows alternate gaps with fixed-height content rows 2, 4, 6, 8, 10 and 12, and the 23
		// px rows 2 and 8 hold the two checkboxes.
		content.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.PREF_COLSPEC,
				FormFactory.UNRELATED_GAP_COLSPEC,
				ColumnSpec.decode("86px"), }, new RowSpec[] {
				FormFactory.UNRELATED_GAP_ROWSPEC,
				RowSpec.decode("23px"),
				FormFactory.NARROW_LINE_GAP_ROWSPEC,
				RowSpec.decode("20px"),
				FormFactory.PARAGRAPH_GAP_ROWSPEC,
				RowSpec.decode("20px"),
				FormFactory.PARAGRAPH_GAP_ROWSPEC,
				RowSpec.decode("23px"),
				FormFactory.PARAGRAPH_GAP_ROWSPEC,
				RowSpec.decode("20px"),
				FormFactory.UNRELATED_GAP_ROWSPEC,
				RowSpec.decode("20px"), }));

		// "2, 2, 3, 1" puts the checkbox at column 2, row 2, spanning three columns, so it covers
		// the label, gap and field columns.
		content.add(chckbxUseInternalProxy, "2, 2, 3, 1, left, top");
		chckbxUseInternalProxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				boolean useProxy = chckbxUseInternalProxy.isSelected();
				internalProxyAddress.setEnabled(useProxy);
				spinner.setEnabled(useProxy);
				chckbxReqAuth.setEnabled(useProxy);
				textFieldProxyUsername.setEnabled(useProxy
						&& chckbxReqAuth.isSelected());
				textFieldProxyPassword.setEnabled(useProxy
						&& chckbxReqAuth.isSelected());

			}
		});

		JLabel lblInternalProxyAddress = new JLabel("Proxy Address:");
		content.add(lblInternalProxyAddress, "2, 4, left, center");

		content.add(internalProxyAddress, "4, 4, left, top");
		internalProxyAddress.setColumns(10);

		JLabel lblProxyPort = new JLabel("Proxy Port:");
		content.add(lblProxyPort, "2, 6, left, center");

		content.add(spinner, "4, 6, fill, top");

		// This listener checks only the auth box, relying on that box being disabled, and so
		// unclickable, whenever the proxy is off.
		chckbxReqAuth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				boolean requiresAuth = chckbxReqAuth.isSelected();
				textFieldProxyUsername.setEnabled(requiresAuth);
				textFieldProxyPassword.setEnabled(requiresAuth);
			}
		});
		content.add(chckbxReqAuth, "2, 8, 3, 1, left, top");

		JLabel lblProxyUsername = new JLabel("Proxy Username:");
		content.add(lblProxyUsername, "2, 10, left, center");

		content.add(textFieldProxyUsername, "4, 10, left, top");
		textFieldProxyUsername.setColumns(10);

		JLabel lblProxyPassword = new JLabel("Proxy Password:");
		content.add(lblProxyPassword, "2, 12, right, center");

		content.add(textFieldProxyPassword, "4, 12, left, top");
		textFieldProxyPassword.setColumns(10);
		return content;
	}

	@Override
	protected String getQuickHelpText() {
		return Resources.getString("LocalProxyQuickHelp");
	}

	@Override
	String getTabName() {
		return Resources.getString("InternalProxyTitle");
	}

	@Override
	String getTabToolTip() {
		return Resources.getString("InternalProxyToolTip");
	}

	@Override
	public void save() {
		Settings.useInternalProxy = chckbxUseInternalProxy.isSelected();
		Settings.proxyAddress = internalProxyAddress.getText();
		Settings.proxyPort = (Integer) spinner.getValue();
		Settings.proxyRequiresAuth = chckbxReqAuth.isSelected();
		Settings.proxyLogin = textFieldProxyUsername.getText();
		Settings.proxyPassword = textFieldProxyPassword.getText();

	}
}
