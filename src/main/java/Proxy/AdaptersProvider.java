/*
 * Builds a list of network adapter names from a text listing, read from the macOS networksetup
 * command or, on other systems, from a bundled resource. The lines are scanned for port blocks,
 * and each name is kept only when its address is longer than three characters and the name passes
 * the filter.
 */
package Proxy;

import Utils.FileArrayProvider;
import Utils.OSValidator;

import java.io.IOException;
import java.util.ArrayList;

public class AdaptersProvider {
	static String[] getAdapterLinesWin()
	{
		String[] lines = null;
		
		try {
			

			// Reads a packaged resource rather than querying the system; returns null if reading
			// fails.
			lines = FileArrayProvider.readLines(AdaptersProvider.class.getResourceAsStream("/Test/ports.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return lines;
	}


	static String[] getAdapterLinesMac()
	{
		String[] lines = null;
		
		try {
			Process proc =  Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "networksetup -listallhardwareports"});
			proc.waitFor();
			lines = FileArrayProvider.readLines(proc.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return lines;
	}
	public static ArrayList<String> getAdapters(){

		ArrayList<String> list = new ArrayList<String>();
		String[] lines = null;
		if(OSValidator.isMac()){
			lines = getAdapterLinesMac();
		}else{
			lines = getAdapterLinesWin();
		}
		if(lines == null){
			return list;
		}
		for (int i=0; i<lines.length; i++) {
		    if(lines[i].contains("Hardware Port:") && i < lines.length - 3) {
		    	String ret = getAdapter(lines[i], lines[i+1], lines[i+2]);
		    	if(ret != null && !ret.isEmpty()){
		    		list.add(ret);
		    	}
		    	i += 3;
		    }
		}
				
		return list;
	}
	static String getAdapter(String line1, String line2, String line3) {
		String name = "";
		String addr = "";
		if(line1.contains("Hardware Port:") && line3.contains("Ethernet Address:")) {
			name = line1.substring("Hardware Port: ".length());
			addr = line3.substring("Ethernet Address: ".length());
			// Addresses of three characters or fewer, such as N/A, are rejected; a FireWire port
			// with a real address is still dropped by FilterNames.
			if(addr.length() > "N/A".length() && FilterNames(name)){
				return name;
			}
		}
		return "";
	}
	 static boolean FilterNames(String name){
		String[] forbiden = {"FireWire", "Bluetooth"}; 
		for (String filter: forbiden) {
		    if(name.contains(filter)) return false;   
		}
		return true;
	}
}
