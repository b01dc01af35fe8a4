package Settings;

import java.io.File;

/**
 * Paths of privoxy's files, in the confdir that the written config names.
 */
public class DataPath {
	static String privoxyFile(String name) {
		File dir = new File("/usr/local/etc/idc_privoxy");
		dir.mkdirs();
		return new File(dir, name).getPath();
	}

	public static String getPrivoxyConfigPath() {
		return privoxyFile("config");
	}

	public static String getPrivoxyActionPath() {
		return privoxyFile("default.action");
	}
}
