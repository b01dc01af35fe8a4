/*
 * Lays out each settings tab with its content panel on the left and quick help on the right, and
 * declares what a tab supplies to the dialog.
 */
package mainGui.settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public abstract class SettingsTab extends JPanel {

	protected abstract JPanel getContentPanel();

	protected abstract String getQuickHelpText();

	abstract String getTabName();

	abstract String getTabToolTip();

	abstract void save();

	/**
	 * The constructor calls getContentPanel and getQuickHelpText before subclass field
	 * initializers run. Subclass fields assigned there must therefore have no initializer, or it
	 * would overwrite them.
	 */
	public SettingsTab() {
		GridBagConstraints cst = new GridBagConstraints();
		GridBagLayout gridBagLayout = new GridBagLayout();

		setPreferredSize(new Dimension(650, 260));
		// Column 0, the content, takes all spare width, while column 1, the help, keeps its own
		// width.
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0 };
		setLayout(gridBagLayout);

		// left panel
		cst.weighty = 1;
		cst.fill = GridBagConstraints.BOTH;
		add(getContentPanel(), cst);

		// right panel
		cst = new GridBagConstraints();
		cst.anchor = GridBagConstraints.NORTHEAST;
		cst.fill = GridBagConstraints.VERTICAL;
		cst.gridx = 1;
		cst.weighty = 1;
		QuickHelp qh = new QuickHelp(getQuickHelpText());
		add(qh, cst);

	}

}
