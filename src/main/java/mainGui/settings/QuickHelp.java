/*
 * A panel that shows a bold heading from Resources above the given help text, which wraps onto
 * several lines. A 2 px black line on its left sets it off from its neighbour.
 */
package mainGui.settings;

import Texts.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.JXLabel;

public class QuickHelp extends JPanel {
	public QuickHelp(String infoText)
	{
		// The empty border is the outer one, so the 10 px top and bottom margins lie outside the
		// black line, which therefore stops short of the panel's top and bottom edges.
		MatteBorder border = BorderFactory.createMatteBorder(0, 2, 0, 0, Color.BLACK);
		Border margin = new EmptyBorder(10,0,10,0);
		setBorder(new CompoundBorder(margin, border));
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setAlignmentX(Component.CENTER_ALIGNMENT);
		JLabel head = new JLabel(Resources.getString("QuickHelpHead"));
		head.setAlignmentX(Component.CENTER_ALIGNMENT);
		head.setBorder(new EmptyBorder(5,5,5,5));
		head.setFont(new Font("Verdana",Font.BOLD,12));
		add(head);
		JXLabel helpText = new JXLabel (infoText);
		helpText.setAlignmentX(Component.CENTER_ALIGNMENT);
		helpText.setLineWrap(true);
		helpText.setVisible(true);
		helpText.setBorder(new EmptyBorder(0,8,8,8));
		add(helpText);
		// Set min size
		add(Box.createHorizontalStrut(245));
	}
}
