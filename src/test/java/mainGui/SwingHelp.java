/*
 * Test helpers for Swing: a depth-first search of a container tree for components of an exact
 * class, and a polling wait.
 */
package mainGui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class SwingHelp {
	/** The components of exactly this class inside c, in the order they were added. */
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			// The match is on the exact class, so subclasses of type are skipped. Children are
			// still searched into.
			if (child.getClass() == type) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times, 50 ms apart, which is about 10 seconds. On timeout it returns
		// quietly, so callers assert afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}
}
