package torn.omea.utils;

import java.util.logging.Logger;

/**
 * Gives the loggers the library writes to.
 */
public class OmeaLogger {

	public static Logger getLogger(String name) {
		// Loggers are looked up by name in java.util.logging, so callers using one name share its
		// settings.
		return Logger.getLogger(name);
	}
}
