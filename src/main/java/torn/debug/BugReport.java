package torn.debug;

/**
 * Helpers for reading the errors that are reported.
 */
public class BugReport {

	/**
	 * Returns the innermost cause of the chain, or the throwable itself when it has no cause.
	 */
	public static Throwable getSourceCause(Throwable ex) {
		// Each step goes one cause deeper, so the last throwable with no cause is returned.
		while (ex.getCause() != null)
			ex = ex.getCause();
		return ex;
	}
}
