/*
 * Checks the stored credentials against the main server off the event thread, then reports back on
 * it. doInBackground sends one request with Basic authentication, through an HTTP proxy when
 * Settings asks for one. done then hands the finished worker to the caller, which can read the
 * result through get().
 */
package User;

import Settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.swing.SwingWorker;

import org.apache.commons.codec.binary.Base64;

/**
 * Asks the main server whether it accepts the user. The result is 1 when it does, 0 when it
 * rejects the credentials and -1 when it cannot be reached.
 */
public class AccountValidation extends SwingWorker<Integer, Void> {
	private final AccountValidationInterface caller;
	private final User user;

	public AccountValidation(AccountValidationInterface caller, User user) {
		this.caller = caller;
		this.user = user;
	}

	static String basic(String login, String pass) {
		// E.g. login a and pass b give "Basic YTpi"; getBytes uses the platform charset.
		return "Basic " + Base64.encodeBase64String((login + ":" + pass).getBytes());
	}

	@Override
	protected Integer doInBackground() {
		Proxy proxy = Proxy.NO_PROXY;
		if (Settings.useInternalProxy) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Settings.proxyAddress, Settings.proxyPort));
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(Settings.mainServer + "/account").openConnection(proxy);
			con.setRequestProperty("Authorization", basic(user.getUsername(), user.getPassword()));
			// Proxy credentials are sent only when the request really goes through the proxy.
			if (Settings.useInternalProxy && Settings.proxyRequiresAuth) {
				con.setRequestProperty("Proxy-Authorization", basic(Settings.proxyLogin, Settings.proxyPassword));
			}
			int code = con.getResponseCode();
			// Any status other than 200 or 403, such as 401 or 500, gives -1, the same as an
			// unreachable server.
			return code == HttpURLConnection.HTTP_OK ? 1 : code == HttpURLConnection.HTTP_FORBIDDEN ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	protected void done() {
		// SwingWorker calls done on the event thread once doInBackground has finished.
		caller.accountValidated(this, user);
	}
}
