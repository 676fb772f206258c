package torn.omea.framework.utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 The <code>VirtualContext</code> is an <code>DedicatedContext</code> extension
that implements the <code>ContextListener</code>.
<p>
It listens to the master context and forwards its notifications,
including every <code>TransactionNotice</code>, to its own listeners.
</p>
@see DedicatedContext
@see torn.omea.framework.transaction.TransactionNotice
*/

public class VirtualContext extends DedicatedContext implements ContextListener {
  /**
   * Copy-on-write lets listeners add or remove themselves while a notification is being forwarded
   * without a ConcurrentModificationException; each loop works on a snapshot.
   */
  private final CopyOnWriteArraySet<ContextListener> listeners = new CopyOnWriteArraySet<>();

  /**
   Create the virtual context by using another context as it mirrors.
  */

  public VirtualContext(OmeaContext context) {
    super(context);
    // Calls super directly so that this context registers as a listener of the master context; the
    // override below would only add it to its own set and cause no forwarding.
    super.addContextListener(this);
  }

  /**
   Listeners are kept by this context, not by the master context.
  */

  @Override
  public void addContextListener(ContextListener listener) {
    // The set ignores duplicates, so each listener is notified at most once per event.
    listeners.add(listener);
  }

  @Override
  public void removeContextListener(ContextListener listener) {
    listeners.remove(listener);
  }

  // ContextListener interface

  public void transactionCommited(TransactionNotice notice) {
    Iterator<ContextListener> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      // An exception thrown by one listener stops delivery to the listeners after it.
      iterator.next().transactionCommited(notice);
    }
  }

  public void contextOpened() {
    Iterator<ContextListener> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().contextOpened();
    }
  }

  public void contextClosed() {
    Iterator<ContextListener> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      iterator.next().contextClosed();
    }
  }

}
