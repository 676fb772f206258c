package torn.omea.utils;

/**
 * A thread of the library, always started with a name that tells what it serves.
 */
public class TraceableThread extends Thread {

	public TraceableThread(String name) {
		// The name shows in thread dumps and logs.
		super(name);
	}
}
