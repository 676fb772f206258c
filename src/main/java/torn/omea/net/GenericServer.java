/*
 * Accepts client connections on a port, authorizes each one on its own thread, and then either
 * serves requests for named services or turns the connection into a channel for pushed messages. A
 * listener thread loops over acceptCall and hands each opened connection to a
 * ServerConnectionThread. That thread authorizes through the Delegate, then either passes requests
 * to the ServiceAgent registered for the named service or, on SWITCH_TO_LISTENING, registers the
 * connection with the dispatcher. One dispatcher thread owns all listening connections and runs
 * queued tasks one at a time: registrations, broadcasts and single-user sends. Each push waits for
 * the client's confirmation, which arrives through the connection thread. Subclasses supply the
 * transport through initializeServer, acceptCall, shutdownServer and a concrete ServerConnection.
 */
package torn.omea.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import torn.debug.BugReport;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;
import torn.omea.utils.TraceableThread;

public abstract class GenericServer implements Server {

	private final Delegate delegate;
    protected final int port;

	/**
	 * Time each push waits for the client's confirmation, 10 * 1000 = 10000 ms. Pushes run one
	 * after another on the dispatcher, so three silent connections in one broadcast hold it for
	 * about 30 seconds.
	 */
	private static final int CLIENT_CONFIRMATION_TIMEOUT = 10 * 1000;

	/** A collection of open connections - used to disconnect on shutdown */
	private final LinkedList openConnections = new LinkedList();
	/**
	 * Maps each service name to its ServiceAgent. It is a concurrent map because connection
	 * threads and the dispatcher read it while setServiceProvider may write to it from another
	 * thread.
	 */
	private final Map services = new ConcurrentHashMap();

	/**
	 * One-element array that is both the server-wide shutdown flag and the lock guarding it. It is
	 * separate from the dispatcher's own flag, which the shutdown task sets later on the
	 * dispatcher thread.
	 */
	private final boolean[] isShutdown = new boolean[] { false };
	private final ServerDispatcher dispatcher;

	/**
	 * The dispatcher thread starts before initializeServer so that a failed initialization can
	 * stop it. The listener thread starts only after initialization succeeds.
	 */
	public GenericServer(int port, Delegate delegate) throws OmeaException {
		this.delegate = delegate;
        this.port = port;
		dispatcher = new ServerDispatcher();
		try {
			initializeServer();
		} catch (OmeaException e) {
			// Queues the dispatcher's shutdown task so its thread ends before the error is
			// rethrown.
			dispatcher.shutdown();
			throw e;
		}
		
		Threads.startAsynchronous("Server listener, port: " + port, false, new ServerThread());
	}
	
	protected abstract void initializeServer() throws OmeaException;
	protected abstract void shutdownServer();
	protected abstract ServerConnection acceptCall() throws OmeaException;

	/**
	 * A later registration under the same name replaces the earlier agent. Connections already
	 * inside a service keep the agent they looked up when that service was named.
	 */
	public void setServiceProvider(String service, ServiceAgent agent) {
		services.put(service, agent);
	}

	private boolean isShutdownGet() {
		synchronized (isShutdown) {
			return isShutdown[0];
		}
	}

	/**
	 * Returns the previous value, so among concurrent callers only one sees false.
	 */
	private boolean isShutdownGetAndSet(boolean newValue) {
		synchronized (isShutdown) {
			final boolean oldOne = isShutdown[0];
			isShutdown[0] = newValue;

			return oldOne;
		}
	}

	public void shutdown() {
		// A second call would have its dispatcher shutdown rejected, which must never happen.
		if (isShutdownGet())
			throw new RuntimeException("Server is already closed");
        // This runs before the flag is set because putTask rejects every task once the flag is
        // true, and the shutdown task has to be queued.
        dispatcher.shutdown();

		// Catches a concurrent call that also passed the first check. Only the caller that
		// actually flips the flag goes on.
		if (isShutdownGetAndSet(true))
			throw new RuntimeException("Server is already closed");

		// Subclass hook that stops accepting. The listener loop then ends, because isShutdownGet
		// is now true.
		shutdownServer();

		synchronized (openConnections) {
			// The loop ends only because each close removes its connection from openConnections,
			// as the base close does. The lock is reentrant, so close can take it again on this
			// thread.
			while (!openConnections.isEmpty()) {
				((ServerConnection) openConnections.getFirst()).close();
			}
		}
	}

	/**
	 * Counts connections opened and not yet closed, whether they are serving requests or
	 * listening.
	 */
	public int getCallCount() {
		synchronized (openConnections) {
			return openConnections.size();
		}
	}

	/**
	 * Runs on every registration of a listening connection for a user. A user who opens two
	 * listening connections is therefore announced to every agent twice.
	 */
	private void fireSubscriptionRequest(User user) {
		for (Iterator iterator = services.values().iterator(); iterator.hasNext();) {
            ServiceAgent agent = (ServiceAgent) iterator.next();
			agent.addNotificationListener(user);
		}
	}

	private void fireSubscriptionCancelled(User user) {
		for (Iterator iterator = services.values().iterator(); iterator.hasNext();) {
            ServiceAgent agent = (ServiceAgent) iterator.next();
			agent.removeNotificationListener(user);
		}
	}

	/**
	 * True while the server is up and the dispatcher holds at least one listening connection for
	 * the user.
	 */
	public boolean isUserListening(User user) {
		return !isShutdownGet() && dispatcher.connectionsByUsers.containsKey(user);
	}

	/**
	 * Returns at once and queues the broadcast. After shutdown the task is rejected and only
	 * logged at FINE.
	 */
	public void dispatchMessage(String service, Object message, BroadcastHandler handler) {
		dispatcher.broadcastToAll(service, message, handler);
	}

	/**
	 * Blocks until the dispatcher has pushed the message and had it confirmed, or rethrows the
	 * error the dispatcher reported.
	 */
	public void sendToUser(String service, User user, Object message) throws OmeaException {
		dispatcher.sendToUser(service, user, message);
	}

	/**
	 * Registers "/std", which answers PING with "PING" and TIME with the current Date; any other
	 * request gets no reply. Its listener callbacks do nothing because it never pushes.
	 */
	public void enableStandardUtilities() {
		setServiceProvider("/std", new ServiceAgent() {

			public void handleCall(Object request, Call call) throws OmeaIOException {
				if ("PING".equals(request))
					call.say("PING");
				else if ("TIME".equals(request))
					call.say(new Date());
			}

			public void addNotificationListener(User user) {
			}

			public void removeNotificationListener(User user) {
			}
		});
	}

    /**
     * Prints the trace only when the root cause from BugReport.getSourceCause is not an
     * IOException. SocketException and EOFException are IOException subclasses, so dropped or
     * ended connections stay quiet.
     */
    public static void printIfNotCommon(Throwable ex) {
        Throwable sourceCause = BugReport.getSourceCause(ex);
        if (sourceCause instanceof SocketException)
            return;

        if (sourceCause instanceof EOFException)
            return;

        if (sourceCause instanceof IOException)
            return;

        ex.printStackTrace();
    }

	/**
	 * Single daemon thread that owns connectionsByUsers and anonymousConnections. Every change to
	 * them happens inside a Task, so tasks never run against each other.
	 */
	private class ServerDispatcher extends TraceableThread {

		/**
		 * Each value is either one ServerConnection or, once a user has a second listening
		 * connection, a LinkedList of them. Every reader checks for both shapes.
		 */
		private final HashMap connectionsByUsers = new HashMap();
		/**
		 * Listening connections whose authorization returned a null user.
		 */
		private final LinkedList anonymousConnections = new LinkedList();
		/**
		 * FIFO queue of pending tasks. It is also the monitor for the dispatcher's isShutdown and
		 * for wake-ups.
		 */
		private final LinkedList tasksToExecute = new LinkedList();
		/**
		 * Set only by the shutdown task. Once it is true, the run loop rejects everything still
		 * queued and exits.
		 */
		private boolean isShutdown = false;

		public ServerDispatcher() {
			super("Server dispatcher, port: " + port);
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					try {
						final Task task;
						synchronized (tasksToExecute) {
							// Each task queued behind the shutdown task gets taskRejected. A
							// blocked sendToUser therefore receives the server-shutdown error
							// instead of waiting forever.
							if (isShutdown) {
								for (Iterator iterator = tasksToExecute.iterator(); iterator.hasNext();) {
			                        Task task1 = (Task) iterator.next();
									task1.taskRejected();
								}
								return;
							}

							if (tasksToExecute.isEmpty()) {
								try {
	                                // Woken by putTask's notifyAll; the continue re-checks the
	                                // flag and the queue.
	                                tasksToExecute.wait();
	                            }
	                            catch (InterruptedException e) {
		                            // shrug
	                            }
								continue;
							}
							task = (Task) tasksToExecute.removeFirst();
						}
						if (task != null)
							task.performTask();
					} catch (Throwable e) {
						// A task that throws is logged and the loop goes on, so one failure does
						// not stop later tasks.
						OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE, "Followed error occured during task processing", e);
					}
				}
			} finally {
				OmeaLogger.getLogger("torn.omea.net").log(Level.INFO, "Shutdown server message dispatcher");
			}
		}

		/**
		 * The outer flag rejects tasks once the server is closed. The inner flag, read under the
		 * queue lock, catches tasks that arrive after the shutdown task has run. A call made on
		 * the dispatcher thread itself runs the task inline, so a sendToUser made from inside a
		 * task finds its result already set.
		 */
		private void putTask(Task code) {
			if (isShutdownGet()) {
				code.taskRejected();
				return;
			}
			if (Thread.currentThread() != this) {
				synchronized (tasksToExecute) {
					if (!isShutdown) {
						tasksToExecute.addLast(code);
						tasksToExecute.notifyAll();
					} else
						code.taskRejected();
				}
			} else
				code.performTask();
		}

		/**
		 * performTask runs on the dispatcher thread. taskRejected runs on whichever thread rejects
		 * the task and does nothing by default.
		 */
		private abstract class Task {

			public abstract void performTask();

			public void taskRejected() {
			}
		}

		public void shutdown() {
			putTask(new Task() {
				public void taskRejected() {
					// the shutdown task must never be rejected
					assert false;
				}

				public void performTask() {
					synchronized (tasksToExecute) {
						assert !isShutdown;
						// Set before the connections are closed, so the run loop rejects every
						// task queued after this one.
						isShutdown = true;
					}
					for (Iterator iterator = connectionsByUsers.entrySet().iterator(); iterator.hasNext();) {
	                    Map.Entry entry = (Map.Entry) iterator.next();
	                    Object connection = entry.getValue();
	                    if (connection instanceof LinkedList) {
	                        for(Iterator iterator2 = ((LinkedList)connection).iterator(); iterator2.hasNext();) {
		                        ServerConnection conn = (ServerConnection) iterator2.next();
			                    conn.close();
	                        }
	                        ((LinkedList)connection).clear();
						}
						else
							((ServerConnection) connection).close();
	                    // The entry is removed through the iterator before cancelling, so agents
	                    // are told once per user.
	                    iterator.remove();
						fireSubscriptionCancelled((User) entry.getKey());
                    }
					connectionsByUsers.clear();
					for (Iterator iterator = anonymousConnections.iterator(); iterator.hasNext();) {
                        ServerConnection connection = (ServerConnection) iterator.next();
	                    connection.close();
                    }
					anonymousConnections.clear();
				}
			});
		}

		/**
		 * Connections whose client has sent CONFIRMATION. Connection threads add to it and
		 * waitForConfirmation consumes from it; it is also their shared monitor.
		 */
		private final HashSet confirmedConnections = new HashSet();

		public void confirmationGot(ServerConnection connection) {
			synchronized (confirmedConnections) {
				confirmedConnections.add(connection);
				confirmedConnections.notifyAll();
			}
		}

		/**
		 * The deadline is fixed once, so wake-ups from other connections' confirmations only
		 * shorten the remaining wait. For example, with 10000 ms and a wake-up at 4000 ms, the
		 * next wait is about 6000 ms. Removing the entry consumes it, so the next push needs a
		 * fresh confirmation.
		 */
		private void waitForConfirmation(ServerConnection connection, int miliseconds) throws OmeaIOException {
			long deadline = System.currentTimeMillis() + miliseconds;
			while (true) {
				synchronized (confirmedConnections) {
					if (confirmedConnections.remove(connection))
						return;
					try {
						long milisecondsLeft = deadline - System.currentTimeMillis();
						if (milisecondsLeft <= 0)
							throw new OmeaIOException("Message receive have not been confirmed");
	                    confirmedConnections.wait(milisecondsLeft);
                    }
                    catch (InterruptedException e) {
	                    // shrug
                    }
				}
			}
		}

		/**
		 * A leftover confirmation would satisfy the next wait before the client answered the new
		 * message. Here it is only logged, not removed.
		 */
		private void assertNoConfirmation(final ServerConnection connection) {
			synchronized (confirmedConnections) {
				if (confirmedConnections.contains(connection))
					OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "There is already confirmation for connection");
			}
		}

		/**
		 * Pushes to anonymous connections when handler.sendToAnonymous() is true, and to each user
		 * that handler.sendToUser accepts, one connection at a time. A connection whose send or
		 * confirmation fails is closed and dropped. A user left with no connections has their
		 * subscriptions cancelled.
		 */
		public void broadcastToAll(final String service, final Object message, final BroadcastHandler handler) {
			OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Request message broadcast");
			putTask(new Task() {
				public void taskRejected() {
					OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Message broadcast request rejected");
				}

				public void performTask() {
					OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Starting message broadcast");
					if (handler.sendToAnonymous()) {
						for (Iterator iterator = anonymousConnections.iterator(); iterator.hasNext();) {
							ServerConnection connection = (ServerConnection) iterator.next();
							try {
	                            assertNoConfirmation(connection);
	                            // Writes SERVICE_CHANGE and the service name only when this
	                            // connection last carried a different service.
	                            connection.say(service, new Object[] { message });
	                            waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
	                        }
	                        catch (OmeaException e) {
	                        	connection.close();
	                        	iterator.remove();
	                        	printIfNotCommon(e);
	                        }
						}
					}
					for (Iterator iterator = connectionsByUsers.entrySet().iterator(); iterator.hasNext();) {
	                    Map.Entry entry = (Map.Entry) iterator.next();
	                    User user = (User)entry.getKey();
	                    
	                    if (!handler.sendToUser(user))
	                        continue;
	                    
	                    Object connection = entry.getValue();
	                    if (connection instanceof LinkedList) {
	                    	for (Iterator iterator2 = ((LinkedList)connection).iterator(); iterator2.hasNext();) {
								ServerConnection _connection = (ServerConnection)iterator2.next();
	                            assertNoConfirmation(_connection);
	                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Sending message to user " + user + "...");
	                            try {
	                                _connection.say(service, new Object[] { message });
	                                OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Message sended to user " + user + ". Waiting for confirmation...");
		                            waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
	                                OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Got confirmation from user " + user +".");
                                }
                                catch (OmeaException e) {
                                	OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode());
                                	_connection.close();
                                	iterator2.remove();
                                	printIfNotCommon(e);
                                }
                            }
	                    	// The user's last connection failed, so the entry goes and every agent
	                    	// is told.
	                    	if (((LinkedList)connection).isEmpty()) {
								iterator.remove();
			                    fireSubscriptionCancelled(user);
	                    	}
                    	}
	                    else {
							ServerConnection _connection = (ServerConnection) connection;
                            assertNoConfirmation(_connection);
                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Sending message to user " + user + "...");
                            try {
                                _connection.say(service, new Object[] { message });
                                OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Message sended to user " + user + ". Waiting for confirmation...");
	                            waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
                                OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Got confirmation from user " + user +".");
                            }
                            catch (OmeaException e) {
                            	OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode());
                            	_connection.close();
                            	iterator.remove();
			                    fireSubscriptionCancelled(user);
                            }
                        }
                    }
					OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Finished message broadcast.");
				}
			});
		}

		/**
		 * For a user with several connections, pushes to each in order and stops at the first
		 * failure. It closes that connection and throws its error, so later connections do not
		 * receive the message.
		 */
		public void sendToUser(final String service, final User user, final Object message) throws OmeaException {
			if (user == null)
				throw new NullPointerException("User cannot be null");
			// Filled by the task: null while pending, "OK" on success, otherwise the error to
			// throw. It is guarded by its own monitor.
			final Object[] result = new Object[] { null };
			putTask(new Task() {
				public void taskRejected() {
					synchronized (result) {
						result[0] = OmeaErrors.serverShutdown();
						result.notifyAll();
					}
				}
				public void performTask() {
					Object connection = connectionsByUsers.get(user);
					if (connection == null) {
						synchronized (result) {
							result[0] = OmeaErrors.noSuchUser(user);
							result.notifyAll();
						}
						return;
					}
					if (connection instanceof LinkedList) {
						for (Iterator iterator = ((LinkedList)connection).iterator(); iterator.hasNext();) {
							ServerConnection _connection = (ServerConnection)iterator.next();
	                        assertNoConfirmation(_connection);
	                        OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Sending message to user " + user + "...");
	                        try {
	                            _connection.say(service, new Object[] { message });
	                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Message sended to user " + user + ". Waiting for confirmation...");
                                waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
	                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Got confirmation from user " + user +".");
                            }
                            catch (OmeaException e) {
                            	OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode());
                            	_connection.close();
                            	iterator.remove();
                            	if (((LinkedList)connection).isEmpty()) {
                            		connectionsByUsers.remove(user);
                            		fireSubscriptionCancelled(user);
                            	}
                            	synchronized (result) {
                            		result[0] = e;
		                            result.notifyAll();
	                            }
                            	return;
                            }
                        }
						if (((LinkedList)connection).isEmpty()) {
							connectionsByUsers.remove(user);
		                    fireSubscriptionCancelled(user);
                            synchronized (result) {
								result[0] = OmeaErrors.noSuchUser(user);
								result.notifyAll();
							}
							return;
						}
					}
					else {
						ServerConnection _connection = (ServerConnection) connection;
                        assertNoConfirmation(_connection);
                        OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Sending message to user " + user + "...");
                        try {
                            _connection.say(service, new Object[] { message });
                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Message sended to user " + user + ". Waiting for confirmation...");
                            waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINER, "Got confirmation from user " + user +".");
                        }
                        catch (OmeaException e) {
                        	OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode());
                        	_connection.close();
                        	connectionsByUsers.remove(user);
		                    fireSubscriptionCancelled(user);
                        	synchronized (result) {
                        		result[0] = e;
	                            result.notifyAll();
                            }
                        	return;
                        }
					}
					synchronized (result) {
						result[0] = "OK";
						result.notifyAll();
					}
				}
			});
			// Waits again while the slot is still null, so spurious wake-ups and interrupts do not
			// end the wait. An OmeaException is rethrown on the caller's thread; any other value
			// returns normally.
			while (true)
				synchronized (result) {
					if (result[0] == null)
						try {
	                        result.wait();
                        }
                        catch (InterruptedException e) {
	                        // shrug
                        }
					if (result[0] instanceof OmeaException)
						throw (OmeaException) result[0];
					if (result[0] == null)
						continue;
					break;
				}
		}

		/**
		 * The first connection is stored directly, and a second replaces it with a two-element
		 * list. For example, A then B gives [A, B], and later ones are appended. Every
		 * registration for a user fires fireSubscriptionRequest.
		 */
		public void putConnection(final ServerConnection connection, final User user) {
			putTask(new Task() {
				public void performTask() {
					// A null user means an anonymous client, which gets no subscription events.
					if (user == null)
						anonymousConnections.add(connection);
					else {
						Object connections = connectionsByUsers.get(user);
						if (connections instanceof LinkedList)
							((LinkedList) connections).add(connection);
						else if (connections != null) {
							LinkedList _connections = new LinkedList();
							_connections.add(connections);
							_connections.add(connection);
							connectionsByUsers.put(user, _connections);
						}
						else
							connectionsByUsers.put(user, connection);
						fireSubscriptionRequest(user);
					}
				}
			});
		}
	}

	/**
	 * One daemon thread per accepted connection. It authorizes the client and then serves it until
	 * the connection fails or the server shuts down; any throwable closes the connection.
	 */
	class ServerConnectionThread extends TraceableThread {

		private final ServerConnection connection;

		public ServerConnectionThread(ServerConnection connection) {
			super("Server process, port: " + port);
			setDaemon(true);
			this.connection = connection;
			start();
		}
		
		public void run() {
			User caller;
			try {
				caller = delegate.performAuthorization(connection);
				// The authorized user, possibly null, is sent back first as the client's
				// acknowledgement. ServerUtils.setUser runs on this thread before any agent
				// handles a call.
				connection.say(caller);
				connection.setAuthorizedUser(caller);
				ServerUtils.setUser(caller);
			} catch (OmeaException e1) {
				e1.printStackTrace();
				try {
					// Sends the refusal so the client sees why. A failure to send it is ignored
					// because the connection is closed next anyway.
					connection.say(e1);
				} catch (OmeaException e2) {
				}
				connection.close();
				return;
			}
			try {
				if (caller != null)
					setName("Server process, user: " + caller.toString() + ", port: " + port);
				else
					setName("Server process, anonymous user, port: " + port);
				while (true) {
					// Shutdown is checked only before each service name is read.
					if (isShutdownGet()) {
						connection.close();
						return;
					}
					Object result = connection.listenTo();
					if (CallParts.SWITCH_TO_LISTENING.equals(result)) {
						OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Switching connection to listening mode " + connection.hashCode());
						// After this confirmation the dispatcher owns the connection for pushes.
						// This thread then only reads replies and never returns to request mode.
						connection.say(CallParts.CONFIRMATION);
						dispatcher.putConnection(connection, caller);
						connection.setListenTimeout(new TimePeriod());
						do {
							result = connection.listenTo();
							if (CallParts.CONFIRMATION.equals(result)) {
								dispatcher.confirmationGot(connection);
								continue;
							}
							else if (CallParts.KEEP_ALIVE.equals(result)) {
								OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Sending back confirmation to keep alive for connection " + connection.hashCode());
								connection.say(CallParts.CONFIRMATION);
								continue;
							}
							// Any other message in listening mode throws, and the outer catch
							// closes the connection.
							throw new OmeaException("Internal error: " + result);
						} while (true);
					}
					// The agent is looked up once per service name. Requests are then read until
					// SERVICE_CHANGE, which is the same framing that ServerConnection.say(String,
					// Object) writes.
					ServiceAgent agent = (ServiceAgent) services.get(result);
					final Object service = result;
					do {
						result = connection.listenTo();
						if (CallParts.SERVICE_CHANGE.equals(result))
							break;
						// An unknown service fails only when its first request arrives, not when
						// the name is read.
						if (agent == null)
							throw OmeaErrors.unknownService((String)service);
						agent.handleCall(result, connection);
					} while (true);
				}
			} catch (Throwable e) {
				connection.close();
				printIfNotCommon(e);
			}
		}
	}

	class ServerThread implements Runnable {

		/**
		 * Accepts until shutdown. An error after shutdown ends the loop; other errors are reported
		 * and accepting continues.
		 */
		public void run() {
			while (!isShutdownGet())
				try {
					ServerConnection connection = acceptCall();
					// Registers the connection in openConnections before its thread starts, so
					// shutdown can close it.
					connection.open();
					new ServerConnectionThread(connection);
				} catch (OmeaException e) {
					if (isShutdownGet())
						return;
					printIfNotCommon(e);
				}
		}
	}

	/**
	 * This interface allows applications to perform some additional interactions with clients
	 * after connection is established.
	 */
	public interface Delegate {
		/**
		 * Performs client authorizations. Authorization should be implemented by
		 * communication (asking client for login, password etc.) using connection object.
		 * @param connection connection object.
		 * @exception torn.omea.framework.errors.OmeaException level exception if authorization fails.
		 * @return user informations. If server does not have know about any remote clients, <code>null</code> may be returned.
		 */
		public User performAuthorization(Call connection) throws OmeaException;
	}

	/**
	 * Base for transport connections. open and close keep openConnections current for shutdown and
	 * getCallCount, so overrides of close must still remove the connection from that list.
	 */
	protected abstract class ServerConnection implements Call {

		public void open() throws OmeaIOException {
			synchronized (openConnections) {
				openConnections.add(this);
			}
		}

		public void close() {
			synchronized (openConnections) {
				openConnections.remove(this);
			}
		}

		/**
		 * Set once authorization succeeds; null for anonymous clients.
		 */
		private User authorizedUser = null;

		public User getAuthorizedUser() {
			return authorizedUser;
		}

		public void setAuthorizedUser(User authorizedUser) {
			this.authorizedUser = authorizedUser;
		}

		/**
		 * The service last written by say(String, Object). It starts null, so the first call sends
		 * no SERVICE_CHANGE.
		 */
		private String service = null;

		/**
		 * For example, say("/a", m1) then say("/a", m2) writes "/a", m1, m2. A following say("/b",
		 * m3) writes SERVICE_CHANGE, "/b", m3.
		 */
		public void say(String service, Object message) throws OmeaException {
			if (JavaUtils.neq(this.service, service)) {
				if (this.service != null)
					say(CallParts.SERVICE_CHANGE);
				say(service);
				this.service = service;
			}
			say(message);
		}
    }
}
