package torn.omea.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.Threads;

/**
 * A call over a TCP socket, saying and listening to Java-serialized objects. It is the client's
 * end of a connection to a {@link SocketServer}, and the server's connections do their stream work
 * through it too.
 */
public class SocketCall implements Call {

	private final Socket socket;
	private final ObjectOutputStream output;
	private final ObjectInputStream input;
	/**
	 * The service the last request went to; it is null until the first say(service, message).
	 */
	private String service = null;

	public SocketCall(String host, int port) throws OmeaIOException {
		this(connect(host, port));
	}

	/**
	 * Both ends write their stream header before reading the other's, so neither waits for the
	 * other.
	 */
	public SocketCall(Socket socket) throws OmeaIOException {
		this.socket = socket;
		try {
			output = new ObjectOutputStream(socket.getOutputStream());
			// Flushing sends the stream header now, because the ObjectInputStream constructor
			// blocks until it reads the other end's header.
			output.flush();
			input = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			// Closes the socket, so a failed setup leaves no open connection.
			close();
			throw new OmeaIOException(e);
		}
	}

	private static Socket connect(String host, int port) throws OmeaIOException {
		try {
			return new Socket(host, port);
		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	/**
	 * The server's dispatcher and its connection thread may both say over one connection, so
	 * whole messages are written one at a time.
	 */
	public void say(Object message) throws OmeaIOException {
		try {
			synchronized (output) {
				output.writeObject(message);
				// forgets the objects sent, so a changed object is sent again whole
				output.reset();
				// Flushing makes the whole message leave now rather than wait in the buffer.
				output.flush();
			}
		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	/**
	 * An <code>OmeaException</code> sent by the other end, such as a refused authorization, is
	 * thrown here.
	 */
	public Object listenTo() throws OmeaException {
		Object message;
		try {
			message = input.readObject();
		} catch (IOException e) {
			throw new OmeaIOException(e);
		} catch (ClassNotFoundException e) {
			throw new OmeaException(e);
		}
		// An exception received as a message is thrown, never returned.
		if (message instanceof OmeaException)
			throw (OmeaException) message;
		return message;
	}

	public void setListenTimeout(TimePeriod timeout) throws OmeaIOException {
		try {
			// setSoTimeout treats 0 as no limit. A read that times out throws an IOException,
			// which listenTo turns into an OmeaIOException.
			socket.setSoTimeout((int) timeout.getMiliseconds());
		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	public void close() {
		try {
			// Closing the socket also makes a blocked listenTo fail.
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Sends a request to the service. The service name is sent only when it changes, preceded by
	 * SERVICE_CHANGE if a previous service was active.
	 */
	public void say(String service, Object message) throws OmeaIOException {
		// Two nulls count as equal. For example, services a, a, b send: a, m1, m2, SERVICE_CHANGE,
		// b, m3.
		if (JavaUtils.neq(this.service, service)) {
			if (this.service != null)
				say(CallParts.SERVICE_CHANGE);
			say(service);
			this.service = service;
		}
		say(message);
	}

	/**
	 * Switches the connection to listening mode. Each pushed message is then handed to the
	 * consumer on a thread of its own and confirmed, until the connection ends.
	 */
	public void listen(final NotificationConsumer consumer) throws OmeaException {
		// Leaves the current service first, as a change of service would.
		if (service != null)
			say(CallParts.SERVICE_CHANGE);
		say(CallParts.SWITCH_TO_LISTENING);
		// Any messages that arrive before the confirmation are dropped.
		while (!CallParts.CONFIRMATION.equals(listenTo()))
			;
		// The consumer is told before the listener thread starts, so this precedes every
		// notification.
		consumer.subscriptionStarted();
		// A daemon thread, so listening does not keep the JVM alive.
		Threads.startAsynchronous("Notification listener, port: " + socket.getPort(), true, new Runnable() {
			public void run() {
				try {
					while (true) {
						// service names and confirmations are passed over
						Object message = listenTo();
						// Notifications arrive as arrays whose first element is the payload; other
						// elements are ignored.
						if (message instanceof Object[]) {
							consumer.consumeNotification(((Object[]) message)[0]);
							// A notification is confirmed only after the consumer returns.
							say(CallParts.CONFIRMATION);
						}
					}
				} catch (OmeaException e) {
					// the connection has ended
				} finally {
					// This runs however the loop ends, including on an unchecked exception from
					// the consumer.
					consumer.subscriptionStoped();
				}
			}
		});
	}
}
