/*
 * Reads a whole stream into an array of lines, without line endings, using the platform charset;
 * closing the reader also closes the stream.
 */
package Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileArrayProvider {
	public static String[] readLines(InputStream in) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			return reader.lines().toArray(String[]::new);
		}
	}
}
