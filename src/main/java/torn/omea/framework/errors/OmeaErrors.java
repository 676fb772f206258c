package torn.omea.framework.errors;

import torn.omea.net.User;

/**
 * The errors the server reports, each with a message that names its case.
 */
public class OmeaErrors {

  public static OmeaException unknownService(String service) {
    // The service goes into the message as given; a null prints as the text null.
    return (new OmeaException("Unknown service: " + service));
  }

  public static OmeaException serverShutdown() {
    return (new OmeaException("Server is shut down"));
  }

  public static OmeaException noSuchUser(User user) {
    // The user is shown through its toString.
    return (new OmeaException("No such user listening: " + user));
  }
}
