/*
 * Tests SettingsDialog by editing the widgets of its tabs directly and pressing the default
 * button. The tab indices used are 0 basic, 1 cloaked adapters, 2 maintenance, 3 advanced and 4
 * local proxy. Settings are static, so each test starts from a fresh temporary home and freshly
 * loaded defaults. Most checks reload from the .security.properties file to prove values were
 * written, not only set in fields.
 */
package mainGui.settings;

import static mainGui.SwingHelp.find;
import static org.junit.Assert.*;

import Settings.Settings;

import User.User;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;

import mainGui.CheckBoxList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsDialogTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * This runs before each test so no test sees another's static Settings values or saved file.
	 */
	@Before
	public void loadDefaults() {
		System.setProperty("user.home", home.getRoot().getPath());
		Settings.load();
	}

	/**
	 * OK is the root pane's default button, and clicking it saves every tab.
	 */
	static void ok(SettingsDialog d) {
		d.getRootPane().getDefaultButton().doClick();
	}

	@Test
	public void okSavesEveryTabAndTheSettingsSurviveALoad() {
		Settings.user = new User("u", "p");
		// The total connection time and user are not on any tab, so saving must carry them through
		// unchanged.
		Settings.totaConnlTime = 77L;
		SettingsDialog d = new SettingsDialog(null);
		BasicSettings basic = (BasicSettings) d.tabs[0];
		basic.localPort.setText("9000");
		basic.chckbxAlwaysAksMe.setSelected(false);
		// Unchecking the second adapter, Wi-Fi, must make it the only excluded adapter, as checked
		// at 284.
		ListModel adapters = find(d.tabs[1], CheckBoxList.class).get(0).getModel();
		((JCheckBox) adapters.getElementAt(1)).setSelected(false);
		((AdvancedSettings) d.tabs[3]).chckbxBlockConnection.setSelected(true);
		LocalProxy proxy = (LocalProxy) d.tabs[4];
		// doClick toggles the box and fires its listeners, unlike setSelected. The second check
		// box clicked at 273 turns on proxy authentication, checked at 289.
		proxy.chckbxUseInternalProxy.doClick();
		find(proxy, JCheckBox.class).get(1).doClick();
		List<JTextField> fields = find(proxy, JTextField.class);
		fields.get(0).setText("127.0.0.1");
		fields.get(1).setText("login");
		fields.get(2).setText("secret");
		find(proxy, JSpinner.class).get(0).setValue(3129);
		ok(d);

		Settings.load();
		assertEquals(9000, Settings.localPort);
		assertFalse(Settings.askOnExit);
		assertEquals("Wi-Fi", Settings.adaptersNot);
		assertTrue(Settings.blockConnection);
		assertTrue(Settings.useInternalProxy);
		assertEquals("127.0.0.1", Settings.proxyAddress);
		assertEquals(3129, Settings.proxyPort);
		assertTrue(Settings.proxyRequiresAuth);
		assertEquals("login", Settings.proxyLogin);
		assertEquals("secret", Settings.proxyPassword);
		assertEquals(77L, Settings.totaConnlTime);
		assertEquals(new User("u", "p"), Settings.user);
	}

	@Test
	public void maintenanceResetsTheSelectedSettingsOrAllToDefaults() {
		// These values are set before the dialog is built, so the maintenance reset must change
		// the stored values.
		Settings.totaConnlTime = 500L;
		Settings.askWhenMinimalize = false;
		Settings.dontShowOpenVPNWarning = true;
		SettingsDialog d = new SettingsDialog(null);
		((BasicSettings) d.tabs[0]).chckbxAlwaysAksMe.setSelected(false);
		Maitenance m = (Maitenance) d.tabs[2];
		m.resetConnectionTimers.setSelected(true);
		m.chckbxResetWindows.setSelected(true);
		// The first maintenance button applies only the checked resets. The second, used at 319,
		// resets everything.
		find(m, JButton.class).get(0).doClick();
		ok(d);
		assertEquals(0L, Settings.totaConnlTime);
		assertTrue(Settings.askOnExit);
		assertTrue(Settings.askWhenMinimalize);
		assertFalse(Settings.dontShowOpenVPNWarning);

		// reset all: every setting, also those of the tabs before and after Maintenance, takes its default
		Settings.localPort = 9000;
		Settings.blockConnection = true;
		// Saving to disk means reset-all has to replace stored values, not just fields in memory.
		Settings.save();
		d = new SettingsDialog(null);
		((BasicSettings) d.tabs[0]).localPort.setText("9100");
		find(d.tabs[2], JButton.class).get(1).doClick();
		ok(d);
		Settings.load();
		assertEquals(8219, Settings.localPort);
		assertFalse(Settings.blockConnection);
	}

	@Test
	public void nonNumericLocalPortSavesNothing() {
		SettingsDialog d = new SettingsDialog(null);
		BasicSettings basic = (BasicSettings) d.tabs[0];
		// "80a" is not an integer, so OK throws NumberFormatException out of doClick.
		basic.localPort.setText("80a");
		basic.chckbxAlwaysAksMe.setSelected(false);
		try {
			ok(d);
			fail();
		} catch (NumberFormatException e) {
			// expected
		}
		// After the failure, askOnExit keeps its default and no properties file exists: nothing
		// was applied or written.
		assertTrue(Settings.askOnExit);
		assertFalse(new File(home.getRoot(), ".security.properties").exists());
	}

	@Test
	public void cloakedAdaptersListsTheBundledPortsAndSavesTheUncheckedOnes() {
		// Ethernet starts out excluded, so its box must start unchecked, as checked at 352.
		Settings.adaptersNot = "Ethernet";
		CloakedAdapters tab = new CloakedAdapters();
		CheckBoxList list = find(tab, CheckBoxList.class).get(0);
		ListModel model = list.getModel();
		// FireWire, Bluetooth PAN and the N/A Thunderbolt Bridge are dropped
		assertEquals(2, model.getSize());
		assertEquals("Ethernet", ((JCheckBox) model.getElementAt(0)).getText());
		assertEquals("Wi-Fi", ((JCheckBox) model.getElementAt(1)).getText());
		assertFalse(((JCheckBox) model.getElementAt(0)).isSelected());
		// The list needs a size so that indexToLocation gives real row positions for the mouse
		// presses.
		list.setSize(200, 100);
		for (int i = 0; i < 2; i++) {
			Point p = list.indexToLocation(i);
			// One press on each row flips it: Ethernet becomes checked and Wi-Fi unchecked, so
			// only Wi-Fi is saved as excluded.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, p.x + 5, p.y + 5, 1, false));
		}
		tab.save();
		assertEquals("Wi-Fi", Settings.adaptersNot);
	}
}
