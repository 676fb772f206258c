package torn.omea.net;

import java.io.IOException;
import java.net.ServerSocket;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * A server on a TCP port. Each accepted socket becomes a connection that says and listens to
 * Java-serialized objects through a {@link SocketCall}.
 */
public class SocketServer extends GenericServer {

	/**
	 * Set by initializeServer, which GenericServer's constructor calls before the fields of this
	 * class are initialised, so it has no initializer.
	 */
	private ServerSocket serverSocket;

	public SocketServer(int port, Delegate delegate) throws OmeaException {
		super(port, delegate);
	}

	protected void initializeServer() throws OmeaException {
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	protected void shutdownServer() {
		try {
			// Closing the server socket makes a blocked accept throw, so acceptCall ends with an
			// OmeaIOException.
			serverSocket.close();
		} catch (IOException e) {
			printIfNotCommon(e);
		}
	}

	protected ServerConnection acceptCall() throws OmeaException {
		try {
			// Blocks until a client connects; the new SocketCall then exchanges stream headers
			// with it.
			return new SocketConnection(new SocketCall(serverSocket.accept()));
		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	private class SocketConnection extends ServerConnection {

		private final SocketCall call;

		SocketConnection(SocketCall call) {
			this.call = call;
		}

		public void say(Object message) throws OmeaIOException {
			call.say(message);
		}

		public Object listenTo() throws OmeaException {
			return call.listenTo();
		}

		public void setListenTimeout(TimePeriod timeout) throws OmeaIOException {
			call.setListenTimeout(timeout);
		}

		public void close() {
			// The socket is closed before the base class does its own closing.
			call.close();
			super.close();
		}
	}
}
