/*
 * Tests SocketServer end to end over real sockets on a free local port. Before each test a server
 * starts whose authorizer reads a login name from the call: "mallory" is refused, "anonymous" logs
 * in with no user, and any other name becomes a Person. The /echo service is handled by an
 * EchoAgent that also records listener changes. Effects that happen on the server's own time are
 * checked by polling with eventually, or by waiting on the consumer's queue with a timeout. A flag
 * keeps stop from shutting down a server that a test has already shut down.
 */
package torn.omea.net;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

public class SocketServerTest {

	/**
	 * Record equality lets a fresh Person("alice") match the user the server holds.
	 */
	record Person(String name) implements User, Serializable {}

	/** Answers each request with the request and the caller's name, and records listeners. */
	static class EchoAgent implements ServiceAgent {
		/**
		 * Copy-on-write lists allow the test to read them while entries are being added.
		 */
		final List<User> added = new CopyOnWriteArrayList<>();
		final List<User> removed = new CopyOnWriteArrayList<>();

		public void handleCall(Object request, Call call) throws OmeaException {
			call.say(request + " from " + ((Person) ServerUtils.getUser()).name());
		}

		public void addNotificationListener(User user) {
			added.add(user);
		}

		public void removeNotificationListener(User user) {
			removed.add(user);
		}
	}

	/** Records the subscription's events and messages in order. */
	static class Consumer implements NotificationConsumer {
		/**
		 * A blocking queue lets the test wait for events. next waits up to five seconds and
		 * returns null on timeout, so a missing event fails the assertion instead of hanging the
		 * test.
		 */
		final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

		public void subscriptionStarted() {
			events.add("started");
		}

		public void subscriptionStoped() {
			events.add("stopped");
		}

		public void consumeNotification(Object notification) {
			events.add(notification);
		}

		Object next() throws InterruptedException {
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * anonymous answers for anonymous listeners, and users answers for every user.
	 */
	static BroadcastHandler handler(final boolean anonymous, final boolean users) {
		return new BroadcastHandler() {
			public boolean sendToAnonymous() {
				return anonymous;
			}

			public boolean sendToUser(User user) {
				return users;
			}
		};
	}

	private static final Person ALICE = new Person("alice");
	private int port;
	private SocketServer server;
	/**
	 * Set once a test shuts the server itself, because a second shutdown throws "Server is already
	 * closed".
	 */
	private boolean shutDown = false;
	private final EchoAgent agent = new EchoAgent();

	@Before
	public void start() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// the login name is read over the call: "anonymous" logs in with no user, "mallory" is refused
		server = new SocketServer(port, call -> {
			Object name = call.listenTo();
			if ("mallory".equals(name))
				throw new OmeaException("refused: " + name);
			// A null user is how an anonymous login is represented.
			return "anonymous".equals(name) ? null : new Person((String) name);
		});
		server.setServiceProvider("/echo", agent);
	}

	@After
	public void stop() {
		if (!shutDown)
			server.shutdown();
	}

	private SocketCall login(String name) throws OmeaException {
		SocketCall call = new SocketCall("localhost", port);
		call.say(name);
		// The login answer is the user the server knows, or null for an anonymous login.
		assertEquals("anonymous".equals(name) ? null : new Person(name), call.listenTo());
		return call;
	}

	private static void eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a
		// condition that never held fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void authorizationAnswersTheUserOrSendsTheRefusalAndCloses() throws Exception {
		login("alice");

		SocketCall refused = new SocketCall("localhost", port);
		refused.say("mallory");
		// The refusal comes back as the exception read from the call, carrying its message. The
		// server then closes the connection, so the next read fails with OmeaIOException.
		OmeaException e = assertThrows(OmeaException.class, refused::listenTo);
		assertEquals("refused: mallory", e.getMessage());
		assertThrows(OmeaIOException.class, refused::listenTo);
		// Only alice's open call is still counted.
		eventually(() -> server.getCallCount() == 1);
	}

	@Test
	public void servicesAnswerTheirRequestsAndAnUnknownServiceClosesTheCall() throws Exception {
		server.enableStandardUtilities();
		SocketCall call = login("alice");

		call.say("/std", "PING");
		assertEquals("PING", call.listenTo());
		call.say("/std", "TIME");
		assertTrue(call.listenTo() instanceof Date);
		call.say("/echo", "hello");
		assertEquals("hello from alice", call.listenTo());
		// PING still works after /echo, so one call serves several services in turn.
		call.say("/std", "PING");
		assertEquals("PING", call.listenTo());

		call.say("/nowhere", "hello");
		// The unknown service ends the call, and with alice's call gone the count falls to 0.
		assertThrows(OmeaIOException.class, call::listenTo);
		eventually(() -> server.getCallCount() == 0);
	}

	@Test
	public void listenersReceiveTheMessagesMeantForThem() throws Exception {
		SocketCall aliceCall = login("alice");
		aliceCall.say("/echo", "hello");
		assertEquals("hello from alice", aliceCall.listenTo());
		Consumer alice = new Consumer();
		aliceCall.listen(alice);
		Consumer anonymous = new Consumer();
		login("anonymous").listen(anonymous);
		assertEquals("started", alice.next());
		assertEquals("started", anonymous.next());

		// Expected delivery: "to users" skips the anonymous listener, "to anonymous" skips alice,
		// and the message for the unregistered /news path still reaches alice. Each listener
		// receives its messages in the order they were sent.
		server.dispatchMessage("/echo", "to all", handler(true, true));
		server.dispatchMessage("/echo", "to users", handler(false, true));
		server.sendToUser("/echo", ALICE, "to alice");
		server.dispatchMessage("/echo", "to anonymous", handler(true, false));
		server.sendToUser("/news", ALICE, "news");
		assertEquals(List.of("to all", "to users", "to alice", "news"),
				List.of(alice.next(), alice.next(), alice.next(), alice.next()));
		assertEquals(List.of("to all", "to anonymous"), List.of(anonymous.next(), anonymous.next()));
		assertTrue(server.isUserListening(ALICE));
		// Only alice's subscription was reported to the /echo agent, once, and the anonymous
		// listener added no user.
		assertEquals(List.of(ALICE), agent.added);

		// a raw listening call: each KEEP_ALIVE is confirmed
		SocketCall raw = login("bob");
		// The raw protocol: SWITCH_TO_LISTENING is answered with CONFIRMATION.
		raw.say(CallParts.SWITCH_TO_LISTENING);
		assertEquals(CallParts.CONFIRMATION, raw.listenTo());
		raw.say(CallParts.KEEP_ALIVE);
		assertEquals(CallParts.CONFIRMATION, raw.listenTo());

		// a listening connection that fails is dropped at the next message
		aliceCall.close();
		assertEquals("stopped", alice.next());
		eventually(() -> server.getCallCount() == 2);
		// The failed send is what drops alice, after which she is no longer listening and the
		// agent has recorded her removal.
		assertThrows(OmeaIOException.class, () -> server.sendToUser("/echo", ALICE, "lost"));
		assertFalse(server.isUserListening(ALICE));
		assertEquals(List.of(ALICE), agent.removed);
	}

	@Test
	public void sendToUserFailsForAUserNotListeningAndAfterShutdown() throws Exception {
		login("alice");
		// alice is logged in but not listening, so sending to her fails with the no-such-user
		// error.
		OmeaException e = assertThrows(OmeaException.class, () -> server.sendToUser("/echo", ALICE, "hello"));
		assertEquals(OmeaErrors.noSuchUser(ALICE).getMessage(), e.getMessage());

		server.shutdown();
		shutDown = true;
		// After shutdown, the shutdown error is reported instead.
		e = assertThrows(OmeaException.class, () -> server.sendToUser("/echo", ALICE, "hello"));
		assertEquals(OmeaErrors.serverShutdown().getMessage(), e.getMessage());
	}

	@Test
	public void shutdownClosesEveryConnectionAndServesNoMore() throws Exception {
		Consumer alice = new Consumer();
		login("alice").listen(alice);
		SocketCall open = login("bob");
		assertEquals("started", alice.next());
		eventually(() -> server.getCallCount() == 2);

		server.shutdown();
		shutDown = true;
		// The count is already zero when shutdown returns.
		assertEquals(0, server.getCallCount());
		assertEquals("stopped", alice.next());
		assertThrows(OmeaIOException.class, open::listenTo);
		// The agent's removal notice can arrive later, so it is polled.
		eventually(() -> server.getCallCount() == 0 && agent.removed.equals(List.of(ALICE)));
		// The port no longer accepts connections.
		assertThrows(OmeaIOException.class, () -> new SocketCall("localhost", port));
		// The flag is already set, so stop will not repeat this failing shutdown.
		RuntimeException again = assertThrows(RuntimeException.class, server::shutdown);
		assertEquals("Server is already closed", again.getMessage());
	}
}
