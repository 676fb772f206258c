package torn.omea.net;

/**
 * Holds information about maximum time periods that apply to the specific parts of the node's operation.
 */
public interface Timeouts
{
    /**
     * Returns the time period the tunnel's {@link Client#getFreeTunnel} method will
     * wait for a free tunnel before it will break the execution.
     *
     * @return the time period the tunnel's {@link Client#getFreeTunnel} method will
     * wait for a free tunnel before it will break the execution.
     */
    public TimePeriod waitingForFreeCall();


    /**
     * Returns a maximum time period the tunnel will wait for a {@link Security}
     * to authorize a {@link Client} that establishes a connection or uses a connection.
     *
     * @return a maximum time period the tunnel will wait for a {@link Security}
     * to authorize a {@link Client}.
     */
    public TimePeriod authorizationTimeout();


    /**
     * Returns the default tunnel's timeout value that is used to kill old tunnels.
     * Tunnel could be destroyed after {@link #defaultTimeout} time from the last performed
     * call from the client. The destroying of tunnel is done after all the threads that are
     * still processing request's call execution are gone. Tunnel is allowed to perform the
     * calls even if a timeout has occured unless the removal has started.
     *
     * @return the default tunnel's timeout value that is used to kill old tunnels.
     */
    public TimePeriod defaultTimeout();

    /**
     * Returns the time period that applies to a listen call with no message. It is a separate
     * value from listenRecallTime and defaultTimeout, so implementations can set each one on its
     * own. Like the other values here it is a TimePeriod, so its unit is defined by that type
     * rather than by a bare number.
     */
    public TimePeriod listenNoMessageTimeout();


    /**
     * Returns length of a time span that prevents from establishing another listen call
     * to the node with the same set of message types and the same client.
     *
     * @return length of a time span that prevents from establishing another listen call
     * to the node with the same set of message types and the same client.
     */
    public TimePeriod listenRecallTime();

}
