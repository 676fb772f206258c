package torn.omea.net;

/**
 * Chooses the listening connections that a dispatched message reaches.
 */
public interface BroadcastHandler {
	/**
	 * Whether connections with no user receive the message.
	 */
	public boolean sendToAnonymous();
	public boolean sendToUser(User user);
}
