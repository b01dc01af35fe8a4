/*
 * Looks up UI texts in the Texts.texts bundle, loaded once for the default locale; a missing key
 * throws.
 */
package Texts;

import java.util.ResourceBundle;

public class Resources {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("Texts.texts");

	public static String getString(String key) {
		return bundle.getString(key);
	}
}
