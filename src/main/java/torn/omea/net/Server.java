/*
 * Server contract: register service agents, check whether a user is listening, broadcast to many
 * clients or send to one user.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Server {
	
	public void setServiceProvider(String service, ServiceAgent serviceAgent);

	public boolean isUserListening(User user);
	public void dispatchMessage(String service, Object message, BroadcastHandler handler);
	public void sendToUser(String service, User user, Object message) throws OmeaException;

}
