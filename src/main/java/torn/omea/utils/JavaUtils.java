package torn.omea.utils;

/**
 * Small helpers for plain Java objects.
 */
public class JavaUtils {

	/**
	 * Null-safe inequality: two nulls are equal.
	 */
	public static boolean neq(Object a, Object b) {
		// Examples: neq(null, null) is false, neq(null, x) is true, and neq(x, null) uses
		// x.equals(null).
		return (a == null) ? b != null : !a.equals(b);
	}
}
