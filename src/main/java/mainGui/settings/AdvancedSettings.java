/*
 * A settings tab with one checkbox. The checkbox starts from Settings.blockConnection, and save
 * writes its state back to that field.
 */
package mainGui.settings;

import Settings.Settings;

import Texts.Resources;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Stores Settings.blockConnection.
 */
public class AdvancedSettings extends SettingsTab {
	JCheckBox chckbxBlockConnection;

	@Override
	protected JPanel getContentPanel() {
		JPanel content = new JPanel ();
		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
		chckbxBlockConnection = new JCheckBox(
				"Block Internet when Cloaker is down");
		chckbxBlockConnection.setSelected(Settings.blockConnection);
		content.add(chckbxBlockConnection);


		return content;
	}

	@Override
	protected String getQuickHelpText() {
		return Resources.getString("AdvancedSettingsQuickHelp");
	}

	@Override
	String getTabName() {
		return Resources.getString("AdvancedSettingsTitle");
	}

	@Override
	String getTabToolTip() {
		return Resources.getString("AdvancedSettingsToolTip");
	}

	@Override
	void save() {
		// This only sets the field in memory; the dialog writes to disk through Settings.save once
		// every tab has saved.
		Settings.blockConnection = chckbxBlockConnection.isSelected();
	}

}
