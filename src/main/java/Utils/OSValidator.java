/*
 * Detects the host system from the start of the os.name system property.
 */
package Utils;

public class OSValidator {
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}
}
