package torn.omea.net;

/**
 * An interface implemented by the user-defined classes that are used as the user objects
 * sent between the nodes.
 * <br>
 * This interface is not strictly required for the user objects, however it is suggested
 * to implement it and thus give developers an information about an object being the user
 * class and not a usual TORN framework class.
 */
public interface User
{
}
