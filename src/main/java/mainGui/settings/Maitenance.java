/*
 * A settings tab whose two buttons only raise flags; the resets themselves happen in save, so a
 * button press has no effect until save runs. "Reset selected" clears the connection timer and
 * restores the warning-window settings, each according to its checkbox. "Reset all" deletes the
 * settings file and reloads Settings.
 */
package mainGui.settings;

import Settings.Settings;

import Texts.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class Maitenance extends SettingsTab {

	JCheckBox resetConnectionTimers;
	JCheckBox chckbxResetWindows;

	boolean resetSelected = false;
	boolean resetAll = false;

	@Override
	protected JPanel getContentPanel() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));

		resetConnectionTimers = new JCheckBox("Reset proxy connection timers");
		content.add(resetConnectionTimers);
		chckbxResetWindows = new JCheckBox(
				"Reset warning windows to default state");

		content.add(chckbxResetWindows);

		JButton btnResetSelected = new JButton("Reset selected settings");
		btnResetSelected.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetSelected = true;
			}
		});
		content.add(btnResetSelected);

		JButton btnResetAll = new JButton("Reset all settings");
		btnResetAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetAll = true;
			}
		});
		content.add(btnResetAll);

		return content;
	}

	@Override
	protected String getQuickHelpText() {
		return Resources.getString("MaintenanceQuickHelp");
	}

	@Override
	String getTabName() {
		return Resources.getString("MaitenanceTitle");
	}

	@Override
	String getTabToolTip() {
		return Resources.getString("MaitenanceTabToolTip");
	}

	@Override
	void save() {
		// resetSelected is tested first, so if both buttons were pressed only the selected resets
		// run; if neither was pressed, save changes nothing.
		if (resetSelected) {
			if (resetConnectionTimers.isSelected()) {
				Settings.totaConnlTime = 0L;
			}
			if (chckbxResetWindows.isSelected()) {
				// This tab saves after BasicSettings, so askOnExit becomes true here even if the
				// user unchecked the ask-on-exit box in that tab in the same dialog.
				Settings.askOnExit = true;
				Settings.askWhenMinimalize = true;
				Settings.dontShowOpenVPNWarning = false;
			}
		} else if (resetAll) {
			// Every setting goes back to its default. The dialog saves this tab last, so no
			// other tab overwrites the reset.
			Settings.file().delete();
			Settings.load();
		}

	}
}
