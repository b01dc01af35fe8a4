/*
 * Removes the local proxy by running a bundled shell script, and checks whether its process is
 * alive by looking for idc_privoxy in the process list.
 */
package Proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivoxyUtils {
	public static boolean uninstallPrivoxy()
	{
		
		try {
			Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", new String(PrivoxyUtils.class.getResourceAsStream("/Commands/uninstall.command").readAllBytes())});
			// true only means the script was started; its exit status is not checked here.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	public static boolean isPrivoxyRunning() {
	
	    try {
	        Process p =
	            Runtime.getRuntime().exec( new String[]{"sh", "-c", "ps -ef | grep idc_privoxy | grep -v grep" });
	       
	        BufferedReader input =
	            new BufferedReader(new InputStreamReader(p.getInputStream()));
	        String line;

	        // grep -v grep drops the grep process itself, so any remaining line counts as running.
	        if ((line = input.readLine()) == null){
	        	return false;
	        }
        
	        
	    } catch (Exception err) {
	        System.out.println(err);
	        return false;
	    }

	    return true;
	}
}
