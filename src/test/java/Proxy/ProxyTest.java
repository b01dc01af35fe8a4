/*
 * Tests three proxy paths that react to connection events, using the real file system and
 * processes. PrivoxyManager writes a Privoxy config file and an action file. ProxyPerformer, with
 * os.name faked to a Mac, runs commands for each adapter, and the test reads the result from the
 * file named by the NETWORKSETUP_STATE environment variable. PrivoxyUtils must find and stop a
 * process named idc_privoxy. The tests change the static Settings.user and Settings.adaptersNot
 * and the JVM-wide os.name property, and os.name is restored in a finally block.
 */
package Proxy;

import static mainGui.SwingHelp.waitFor;
import static org.junit.Assert.*;

import Connection.DataConnectionEvent;
import Connection.DataConnectionEventType;

import Server.SshServer;

import Settings.DataPath;
import Settings.Settings;

import User.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an event for a server on loopback, passing the encryption flag and the port through
	 * unchanged.
	 */
	static DataConnectionEvent event(DataConnectionEventType type, boolean enc, int port) {
		return new DataConnectionEvent(type, new SshServer("127.0.0.1"), enc, port);
	}

	@Test
	public void connectedWritesBothPrivoxyFiles() throws Exception {
		Settings.user = new User("a", "b");
		PrivoxyManager manager = new PrivoxyManager();
		// An unencrypted event with port 0 must make the manager forward to the server's address
		// on port 4040.
		manager.OnEvent(event(DataConnectionEventType.CONNECTED, false, 0));
		// The config path is a fixed absolute system path, so this test writes under
		// /usr/local/etc and needs write access there.
		assertEquals("/usr/local/etc/idc_privoxy/config", DataPath.getPrivoxyConfigPath());
		Path config = Paths.get(DataPath.getPrivoxyConfigPath());
		assertTrue(Files.readString(config).endsWith("\nforward\t/\t127.0.0.1:4040\n"));
		String action = Files.readString(Paths.get(DataPath.getPrivoxyActionPath()));
		// The action file must add a Basic Proxy-Authorization header built from the user set
		// above.
		assertTrue(action.contains("+add-header{Proxy-Authorization: Basic YTpi\\r} \\\n"));
		// An encrypted event on port 8123 must leave the same config file ending with a forward to
		// localhost on that port instead.
		manager.OnEvent(event(DataConnectionEventType.CONNECTED, true, 8123));
		assertTrue(Files.readString(config).endsWith("\nforward\t/\tlocalhost:8123\n"));
	}

	@Test
	public void macBranchSetsAndClearsTheProxyOfEachCloakedAdapter() throws Exception {
		// os.name is global to the JVM, so its value is kept here and put back in the finally
		// block.
		String os = System.getProperty("os.name");
		Path state = Paths.get(System.getenv("NETWORKSETUP_STATE"));
		// The state file is removed first so that only lines written by this test are read back.
		Files.deleteIfExists(state);
		List<String> on = new ArrayList<String>();
		List<String> off = new ArrayList<String>();
		String excluded = "lo";
		// Expected lines come from the Linux adapter names, skipping loopback. For example,
		// adapters lo and eth0 give webproxy and securewebproxy lines for eth0 at localhost:8218,
		// and excluded becomes "lo;eth0.100".
		for (String name : new File("/sys/class/net").list()) {
			if (!name.equals("lo")) {
				on.add("webproxy\t" + name + "\tlocalhost:8218 on");
				on.add("securewebproxy\t" + name + "\tlocalhost:8218 on");
				off.add("webproxy\t" + name + "\toff");
				off.add("securewebproxy\t" + name + "\toff");
				// a VLAN on the adapter is left alone, the adapter itself is not
				excluded += ";" + name + ".100";
			}
		}
		// Both lists are sorted, like the lines read back, because the order in which adapters are
		// handled is not checked.
		on.sort(null);
		off.sort(null);
		Settings.adaptersNot = excluded;
		// The faked os.name makes ProxyPerformer take its Mac branch.
		System.setProperty("os.name", "Mac OS X");
		try {
			ProxyPerformer performer = new ProxyPerformer();
			performer.OnEvent(event(DataConnectionEventType.CONNECTED, false, 0));
			// The commands run in the static process prc, so the test waits for it to end before
			// reading the state file.
			ProxyPerformer.prc.waitFor();
			List<String> lines = Files.readAllLines(state);
			lines.sort(null);
			assertEquals(on, lines);
			// A DOWN event must turn both proxy kinds off for every adapter that was set.
			performer.OnEvent(event(DataConnectionEventType.DOWN, false, 0));
			ProxyPerformer.prc.waitFor();
			lines = Files.readAllLines(state);
			lines.sort(null);
			assertEquals(off, lines);

			// a command that fails for one adapter keeps no later adapter from its setting
			ProxyPerformer.sendMacCommand(new String[] { "false", "networksetup -setwebproxystate 'Wi-Fi' on" });
			ProxyPerformer.prc.waitFor();
			assertTrue(Files.readAllLines(state).contains("webproxy\tWi-Fi\ton"));
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void uninstallStopsARunningPrivoxyAndRemovesItsConfdir() throws Exception {
		// The test copies sleep under the name idc_privoxy, so the running check sees a process
		// with that name that lives for 30 seconds.
		Path fake = tmp.getRoot().toPath().resolve("idc_privoxy");
		Files.copy(Paths.get("/bin/sleep"), fake);
		fake.toFile().setExecutable(true);
		// There must be no such process before the start, or the true result at 104 would prove
		// nothing.
		assertFalse(PrivoxyUtils.isPrivoxyRunning());
		Process privoxy = new ProcessBuilder(fake.toString(), "30").start();
		File confdir = new File(DataPath.getPrivoxyConfigPath()).getParentFile();
		try {
			assertTrue(PrivoxyUtils.isPrivoxyRunning());
			assertTrue(PrivoxyUtils.uninstallPrivoxy());
			// uninstallPrivoxy must actually end the process within 10 seconds, not just return
			// true.
			assertTrue(privoxy.waitFor(10, TimeUnit.SECONDS));
			// The config directory may disappear after the call returns, so the test polls for up
			// to about 10 seconds before asserting.
			waitFor(() -> !confdir.exists());
			assertFalse(confdir.exists());
			assertFalse(PrivoxyUtils.isPrivoxyRunning());
		} finally {
			// In the finally block, destroy stops the sleep process when an assertion fails first.
			privoxy.destroy();
		}
	}
}
