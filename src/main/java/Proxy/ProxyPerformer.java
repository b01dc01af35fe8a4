package Proxy;

import Connection.DataConnectionEvent;
import Connection.DataConnectionEventType;
import Connection.IDataConnectionObserver;

import Settings.Settings;

import Utils.OSValidator;

import java.io.IOException;
import java.util.ArrayList;

public class ProxyPerformer implements IDataConnectionObserver {
	/**
	 * Holds the last macOS shell process. sendMacCommand waits for it before starting the next
	 * one, so enable and disable runs never overlap.
	 */
	static Process prc = null;
	void enableProxy(String host, int port)
	{
		if(OSValidator.isWindows()){
			sendWinCommand("netsh winhttp set proxy \""+host+":" +String.valueOf(port)+"\"");
		}else if(OSValidator.isMac()){
			
			ArrayList<String> cmds = new ArrayList<String>();
			ArrayList<String> adapters = AdaptersProvider.getAdapters();
			for(int i = 0; i < adapters.size(); i++) {

				// Adapters listed in Settings.adaptersNot are left untouched.
				if(!Settings.isAdapterNot(adapters.get((i)))){

					// Chained with &&, so if the web proxy step fails, the secure step is skipped.
					// sendMacCommand joins adapters with ;, so later adapters are still set.
					String cmd =  "networksetup -setwebproxy "+shellQuote(adapters.get(i))+" "+host+" "+String.valueOf(port)+" "
							+ "&& networksetup -setsecurewebproxy "+shellQuote(adapters.get(i))+" "+host+" "+String.valueOf(port);
					cmds.add(cmd);
				}
				
			}
			sendMacCommand(cmds.toArray(new String[cmds.size()]));
		}
		
	}
	public static void disableProxy()
	{
		if(OSValidator.isWindows()){
			sendWinCommand("netsh winhttp reset proxy");
		}else if(OSValidator.isMac()){
			ArrayList<String> cmds = new ArrayList<String>();
			ArrayList<String> adapters = AdaptersProvider.getAdapters();
			for(int i = 0; i < adapters.size(); i++) {

				if(!Settings.isAdapterNot(adapters.get((i)))){
	
					String cmd = "networksetup -setwebproxystate "+shellQuote(adapters.get(i))+" off " 
							+ " && networksetup -setsecurewebproxystate "+shellQuote(adapters.get(i))+" off";
					cmds.add(cmd);
				}
				
			}
			sendMacCommand(cmds.toArray(new String[cmds.size()]));
		}
	}
	
	// Wraps a value in single quotes so the shell passes it as one argument
	static String shellQuote(String value){
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	static void sendWinCommand(String cmd){
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	static void sendMacCommand(String[] cmds){
		StringBuilder sb = new StringBuilder();
		for (String cmd : cmds) {
		    if (sb.length() > 0) {
		        sb.append(" ; ");
		    }
		    sb.append(cmd);
		}
		
		try {
			if(prc != null){
				prc.waitFor();
			}
			// Run through sh -c so the && chains and the ; between adapters work. With no
			// adapters, the command string is empty and the shell does nothing.
			prc = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", sb.toString()});
		
		} catch (IOException e) {
			e.printStackTrace();
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void OnEvent(DataConnectionEvent event) {
		if(event.type == DataConnectionEventType.CONNECTED )
		{
			// 8218 matches the listen-address that PrivoxyManager writes into the privoxy config.
			enableProxy("localhost", 8218);
		}
		else if(event.type == DataConnectionEventType.DISCONNECTED || event.type == DataConnectionEventType.DOWN)
		{
			disableProxy();
		}
	}
}
