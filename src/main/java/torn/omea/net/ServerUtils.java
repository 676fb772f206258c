package torn.omea.net;

/**
 * Keeps the authorized user of the connection served by the current thread.
 */
public class ServerUtils {

	/**
	 * The value is kept per thread, so connections served on different threads keep their own
	 * user.
	 */
	private static final ThreadLocal<User> user = new ThreadLocal<>();

	public static void setUser(User caller) {
		// The user stays set on this thread until it is set again.
		user.set(caller);
	}

	/**
	 * The caller whose request a service agent is handling on this thread.
	 */
	public static User getUser() {
		return user.get();
	}
}
