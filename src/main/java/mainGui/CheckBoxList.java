/*
 * Draws each model element, which must itself be a JCheckBox, as its own cell, and flips that
 * box's selected state on a mouse press inside its cell. The model owns the boxes; the list only
 * recolours and toggles them.
 */
package mainGui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * A list of JCheckBoxes, drawn as check boxes. A click toggles the box under it.
 */
public class CheckBoxList extends JList {
	public CheckBoxList(ListModel model) {
		super(model);
		setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JCheckBox box = (JCheckBox) value;
				box.setBackground(isSelected ? getSelectionBackground() : getBackground());
				box.setForeground(isSelected ? getSelectionForeground() : getForeground());
				return box;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex returns the nearest cell even for a press below the last row, so
				// the bounds check keeps such presses from toggling that box.
				if (index != -1 && getCellBounds(index, index).contains(e.getPoint())) {
					JCheckBox box = (JCheckBox) getModel().getElementAt(index);
					box.setSelected(!box.isSelected());
					repaint();
				}
			}
		});
	}
}
