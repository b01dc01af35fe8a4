package Settings;

import User.User;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Properties;

/**
 * The program's settings, kept as properties in a plain file in the user's home directory.
 */
public class Settings {
	public static int localPort;
	public static boolean askOnExit;
	public static boolean askWhenMinimalize;
	public static boolean dontShowOpenVPNWarning;
	public static boolean blockConnection;
	public static boolean useInternalProxy;
	public static String proxyAddress;
	public static int proxyPort;
	public static boolean proxyRequiresAuth;
	public static String proxyLogin;
	public static String proxyPassword;
	/** Names of the adapters left uncloaked, joined by ';'. */
	public static String adaptersNot;
	public static long totaConnlTime;
	public static User user;
	/** Base URL of the main server, which checks accounts. */
	public static String mainServer;
	/** Address of the cloaking server, which takes the connection on port 4040. */
	public static String cloakingServer;

	/** Whether the adapter is one of those named in adaptersNot. */
	public static boolean isAdapterNot(String adapter) {
		return Arrays.asList(adaptersNot.split(";")).contains(adapter);
	}

	public static File file() {
		return new File(System.getProperty("user.home"), ".security.properties");
	}

	/** Reads the file; a setting it lacks (all of them when there is no file) gets its default. */
	public static void load() {
		Properties p = new Properties();
		try (Reader in = new FileReader(file())) {
			p.load(in);
		} catch (IOException e) {
			// no file yet: defaults
		}
		localPort = Integer.parseInt(p.getProperty("localPort", "8219"));
		askOnExit = Boolean.parseBoolean(p.getProperty("askOnExit", "true"));
		askWhenMinimalize = Boolean.parseBoolean(p.getProperty("askWhenMinimalize", "true"));
		dontShowOpenVPNWarning = Boolean.parseBoolean(p.getProperty("dontShowOpenVPNWarning", "false"));
		blockConnection = Boolean.parseBoolean(p.getProperty("blockConnection", "false"));
		useInternalProxy = Boolean.parseBoolean(p.getProperty("useInternalProxy", "false"));
		proxyAddress = p.getProperty("proxyAddress", "");
		proxyPort = Integer.parseInt(p.getProperty("proxyPort", "3128"));
		proxyRequiresAuth = Boolean.parseBoolean(p.getProperty("proxyRequiresAuth", "false"));
		proxyLogin = p.getProperty("proxyLogin", "");
		proxyPassword = p.getProperty("proxyPassword", "");
		adaptersNot = p.getProperty("adaptersNot", "");
		totaConnlTime = Long.parseLong(p.getProperty("totaConnlTime", "0"));
		user = new User(p.getProperty("username", "DEMO"), p.getProperty("password", "DEMO"));
		mainServer = p.getProperty("mainServer", "http://127.0.0.1:8090");
		cloakingServer = p.getProperty("cloakingServer", "127.0.0.1");
	}

	public static void save() {
		Properties p = new Properties();
		p.setProperty("localPort", String.valueOf(localPort));
		p.setProperty("askOnExit", String.valueOf(askOnExit));
		p.setProperty("askWhenMinimalize", String.valueOf(askWhenMinimalize));
		p.setProperty("dontShowOpenVPNWarning", String.valueOf(dontShowOpenVPNWarning));
		p.setProperty("blockConnection", String.valueOf(blockConnection));
		p.setProperty("useInternalProxy", String.valueOf(useInternalProxy));
		p.setProperty("proxyAddress", proxyAddress);
		p.setProperty("proxyPort", String.valueOf(proxyPort));
		p.setProperty("proxyRequiresAuth", String.valueOf(proxyRequiresAuth));
		p.setProperty("proxyLogin", proxyLogin);
		p.setProperty("proxyPassword", proxyPassword);
		p.setProperty("adaptersNot", adaptersNot);
		p.setProperty("totaConnlTime", String.valueOf(totaConnlTime));
		p.setProperty("username", user.getUsername());
		p.setProperty("password", user.getPassword());
		p.setProperty("mainServer", mainServer);
		p.setProperty("cloakingServer", cloakingServer);
		try (Writer out = new FileWriter(file())) {
			p.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
