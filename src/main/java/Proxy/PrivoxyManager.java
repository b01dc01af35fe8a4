package Proxy;

import Connection.DataConnectionEvent;
import Connection.DataConnectionEventType;
import Connection.IDataConnectionObserver;

import Server.SshServer;

import Settings.DataPath;
import Settings.Settings;

import User.User;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.codec.binary.Base64;

public class PrivoxyManager implements IDataConnectionObserver {
	void changePrivoxyConfig(String login, String pass, String url, String port){
		String loginInfo = login+":"+pass;
		// For example, login a and pass b give a:b, encoded as YTpi; both byte conversions use the
		// platform default charset.
		byte[] encoded = Base64.encodeBase64(loginInfo.getBytes());

		String passhead = new String(encoded);
		
    
		try {
			// FileWriter truncates the existing file; if this or any later write throws, the
			// action file may be left unwritten.
			FileWriter configFile = new FileWriter(DataPath.getPrivoxyConfigPath());
			PrintWriter out = new PrintWriter(configFile);
			
			out.println("confdir /usr/local/etc/idc_privoxy");
			out.println("logdir /var/log/privoxy");
			out.println("actionsfile default.action   # Main actions file");

			out.println("toggle  1");

			out.println("keep-alive-timeout 25");
			out.println("default-server-timeout 15");
			out.println("         forward         172.*.*.*/     .");
			out.println("         forward         10.*.*.*/        .");
			out.println("         forward         127.*.*.*/       .");
			out.println("         forward         192.*.*.*/       .");
			out.println("         forward           localhost/     .");
			out.println(" forwarded-connect-retries  1");
			out.println("activity-animation   0");
			out.println(" log-messages   0");
			// Port 8218 is the same one ProxyPerformer sets as the system proxy on CONNECTED.
			out.println("listen-address 127.0.0.1:8218");

			out.println("# proxy's Ip");
			
			
			out.println();
			out.println("forward\t/\t"+url+":"+port);
			
			out.close();
			
			
			FileWriter action = new FileWriter(DataPath.getPrivoxyActionPath());
			out = new PrintWriter(action);
			out.println("{{settings}}");
			out.println("for-privoxy-version=3.0.11");

			out.println("{ \\");
			out.println("+change-x-forwarded-for{block} \\");
			out.println("+hide-from-header{block} \\");
			// The Java escapes write a literal \r inside the header value and a trailing
			// backslash, matching the other continued lines of the block.
			out.println("+add-header{Proxy-Authorization: Basic "+passhead+"\\r} \\" );
			
			out.println("}");

			out.println("/");
			
		    out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		

	}
	@Override
	public void OnEvent(DataConnectionEvent event) {
		SshServer server = event.server;
		if(event.type == DataConnectionEventType.CONNECTED)
		{
			User user = Settings.user;
			// An encrypted connection is reached through the local port carried by the event;
			// otherwise the server's remote IP is used with the fixed port 4040.
			if(event.encrypted){
				changePrivoxyConfig(user.getUsername(), user.getPassword(), "localhost", String.valueOf(event.port));
			}else{
				changePrivoxyConfig(user.getUsername(), user.getPassword(), server.getRemoteHostIp(), String.valueOf(4040));
			}
		}
		else if(event.type == DataConnectionEventType.DISCONNECTED )
		{
			
		}
		else if(event.type == DataConnectionEventType.DOWN)
		{
			
		}
		
	}
}
