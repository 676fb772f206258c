package torn.omea.utils;

/**
 * Starting the library's threads.
 */
public class Threads {

	/**
	 * Runs the code on a new named thread; a daemon thread does not keep the JVM alive.
	 */
	public static void startAsynchronous(String name, boolean daemon, final Runnable code) {
		TraceableThread thread = new TraceableThread(name) {
			public void run() {
				code.run();
			}
		};
		// This must be set before start, since setDaemon on a started thread throws.
		thread.setDaemon(daemon);
		thread.start();
	}
}
