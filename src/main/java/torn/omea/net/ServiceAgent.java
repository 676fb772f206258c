/*
 * Answers requests for one registered service and is told as users subscribe to or leave
 * notifications.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface ServiceAgent {
	
	public void handleCall(Object request, Call call) throws OmeaException;
	
	public void addNotificationListener(User user);
	public void removeNotificationListener(User user);

}
