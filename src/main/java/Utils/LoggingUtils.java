package Utils;

/**
 * Its class name names the program's logger.
 */
public class LoggingUtils {
}
