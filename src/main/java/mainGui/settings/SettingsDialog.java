package mainGui.settings;

import Settings.Settings;

import Texts.Resources;

import Utils.LoggingUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class SettingsDialog extends JDialog {
	/**
	 * Uses LoggingUtils' logger name, so these messages go to that logger.
	 */
	private static final Logger log = Logger
			.getLogger(LoggingUtils.class.getName());

	/**
	 * Each tab builds its widgets from Settings in its constructor, so the values shown are those
	 * at the moment the dialog is created. This array order is also the save order, but for
	 * Maitenance, which saves last.
	 */
	SettingsTab[] tabs = { new BasicSettings(), new CloakedAdapters(),
			new Maitenance(), new AdvancedSettings(), new LocalProxy() };

	JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

	public SettingsDialog(Window mainWnd) {
		super(mainWnd);
		setResizable(false);
		setModal(true);
		setTitle(Resources.getString("SettingsTitle"));

		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

		for (SettingsTab tab : tabs) {
			addTab(tab);
		}
		getContentPane().add(tabbedPane);
		getContentPane().add(getButtonPane());
		pack();
		setLocationRelativeTo(mainWnd);
	}

	void addTab(SettingsTab tab) {
		tabbedPane.addTab(tab.getTabName(), null, tab, tab.getTabToolTip());
	}

	private JPanel getButtonPane() {
		JPanel buttonPane = new JPanel();

		buttonPane.setBorder(new EmptyBorder(10, 0, 10, 0));
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));

		JButton okButton = new JButton(Resources.getString("Ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Tabs save in array order, so a later tab overwrites any Settings field an
				// earlier one set. Maitenance saves last, so what it resets stays reset.
				// Settings.save runs only after every tab has written its values.
				for (SettingsTab tab : tabs) {
					if (!(tab instanceof Maitenance)) {
						tab.save();
					}
				}
				tabs[2].save();
				Settings.save();
				log.info("Settings saved");
				setVisible(false);
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton(Resources.getString("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only hides the dialog. Edited widget values stay as they are if this same dialog
				// is shown again.
				setVisible(false);
				log.info("Settings discarted");
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(Box.createHorizontalStrut(10));
		buttonPane.add(cancelButton);

		return buttonPane;
	}

}
