package torn.util;

/**
 * A mutable int, passed where a method moves a position forward for its caller.
 */
public class Int {
	/**
	 * The field is public and mutable so a callee can advance it; it starts at 0.
	 */
	public int value;
}
