/*
 * Callbacks for a subscriber: start, stop and each delivered notification.
 */
package torn.omea.net;

public interface NotificationConsumer {
	public void subscriptionStarted();
	public void subscriptionStoped();
	public void consumeNotification(Object notification);
}
