/*
 * Runs a server and a client in one process on a free port. The server's authorizer reads the
 * login name from the call and answers with a Member. The client checks the standard utilities and
 * the /greet service, then subscribes to messages. The server broadcasts one message, sends one to
 * alice, and shuts down. main waits until both the server side and the client side report that the
 * subscription has ended.
 */
package torn.omea.net;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import torn.omea.framework.errors.OmeaException;

/**
 * The README's example: a server on a free port, and a client that logs in, calls services and
 * listens to the messages the server pushes.
 */
public class ServerExample {

	record Member(String name) implements User, Serializable {}

	public static void main(String[] args) throws Exception {
		int port;
		// Port 0 lets the system choose a free port, and the probe is closed before the server
		// binds that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Counted down once by the server's removeNotificationListener and once by the client's
		// subscriptionStoped, so await returns only after both have run.
		final CountDownLatch ended = new CountDownLatch(2);
		// the client says its login name, and the server answers the user it is known as
		SocketServer server = new SocketServer(port, call -> new Member((String) call.listenTo()));
		server.enableStandardUtilities();
		server.setServiceProvider("/greet", new ServiceAgent() {
			public void handleCall(Object request, Call call) throws OmeaException {
				// ServerUtils.getUser gives the user that the authorizer returned for this caller.
				call.say("Hello " + request + ", from " + ServerUtils.getUser());
			}

			public void addNotificationListener(User user) {
				System.out.println("server: " + user + " listens");
			}

			public void removeNotificationListener(User user) {
				System.out.println("server: " + user + " listens no more");
				ended.countDown();
			}
		});

		SocketCall call = new SocketCall("localhost", port);
		call.say("alice");
		// The server answers a login with the user the caller is known as.
		User alice = (User) call.listenTo();
		System.out.println("logged in as " + alice);
		// The two-argument say names the service path first and then sends the request.
		call.say("/std", "PING");
		System.out.println("PING: " + call.listenTo());
		call.say("/std", "TIME");
		System.out.println("TIME: " + call.listenTo());
		call.say("/greet", "world");
		System.out.println("/greet: " + call.listenTo());

		call.listen(new NotificationConsumer() {
			public void subscriptionStarted() {
				System.out.println("listening");
			}

			public void subscriptionStoped() {
				System.out.println("listening ended");
				ended.countDown();
			}

			public void consumeNotification(Object notification) {
				System.out.println("message: " + notification);
			}
		});
		// Both answers are true, so anonymous listeners and every user receive the broadcast.
		server.dispatchMessage("/greet", "news for everyone", new BroadcastHandler() {
			public boolean sendToAnonymous() {
				return true;
			}

			public boolean sendToUser(User user) {
				return true;
			}
		});
		server.sendToUser("/greet", alice, "a message for alice alone");
		// Ending the subscriptions triggers both countdowns, and main would block if either
		// callback never ran.
		server.shutdown();
		ended.await();
	}
}
