/*
 * A settings tab that lists each adapter from AdaptersProvider as a checkbox, checked unless
 * Settings.isAdapterNot reports it. On save it stores the names of the unchecked adapters in
 * Settings.adaptersNot as one semicolon-separated string. The JCheckBox objects are themselves the
 * list model's elements, so their selected state is the only record of the user's choices between
 * building the panel and saving.
 */
package mainGui.settings;

import Proxy.AdaptersProvider;

import Settings.Settings;

import Texts.Resources;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import mainGui.CheckBoxList;

public class CloakedAdapters extends SettingsTab {
    private CheckBoxList list;
    private DefaultListModel listModel;
    private static final String hireString = "Hire";
    private static final String fireString = "Fire";
    private JButton removeButton;
    private JButton resetButton;
    private JTextField employeeName;
    private JTextField adapterNameTextField;

    @Override
    protected JPanel getContentPanel() {
        JPanel content = new JPanel ();
        BorderLayout contentLay = new BorderLayout();
        content.setLayout(contentLay);
        listModel = new DefaultListModel();
        ArrayList<String> adapters =  AdaptersProvider.getAdapters();
        for (String adapter : adapters)
        {
            JCheckBox chk = new JCheckBox(adapter);
            if (!Settings.isAdapterNot(adapter))
            {
            	chk.setSelected(true);
            }
            listModel.addElement(chk);
        }
        list = new CheckBoxList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With an empty adapter list, index 0 is past the model size, which JList ignores, so no
        // row is selected.
        list.setSelectedIndex(0);
        list.setVisibleRowCount(10);
        JScrollPane listScrollPane = new JScrollPane(list);
             content.add(listScrollPane, BorderLayout.CENTER);
        return content;
    }

    @Override
    protected String getQuickHelpText() {
        return Resources.getString("CloakedAdapterQuickHelp");
    }

    @Override
    String getTabName() {
        return Resources.getString("CloakedAdapters");
    }

    @Override
    String getTabToolTip() {
        return Resources.getString("CloakedAdaptersTabToolTip");
    }

	@Override
	void save() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listModel.getSize(); i++) {
			JCheckBox chk = (JCheckBox) listModel.get(i);
			if (!chk.isSelected())
			{
				// The separator goes before every name but the first. With adapters A, B and C
				// where B and C are unchecked, the result is "B;C"; with every box checked it is
				// "".
				if (sb.length() > 0)
				{
					sb.append(";");
				}
				sb.append(chk.getText());
			}
		}
		Settings.adaptersNot = sb.toString();
	}

}
