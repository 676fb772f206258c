package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * One end of a connection: objects are said to the other end and listened to from it.
 */
public interface Call {

	/**
	 * Sends one object to the other end.
	 */
	public void say(Object message) throws OmeaIOException;

	/**
	 * Waits for the next object from the other end.
	 */
	public Object listenTo() throws OmeaException;

	/**
	 * An empty period means that listenTo waits with no limit.
	 */
	public void setListenTimeout(TimePeriod timeout) throws OmeaIOException;

	public void close();
}
