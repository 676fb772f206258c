/*
 * Tests two context wrappers over a MemoryContext master that holds one item in each of three
 * pools. A SecureContext subclass may read every pool but the secret one and write only the open
 * one. The test checks that allowed calls reach the master and return its answers. Refused calls
 * either throw or report to the monitor, and they leave the master's records unchanged.
 * VirtualContext must register itself once with the master and relay the master's notices to the
 * listeners added to it.
 */
package torn.omea.framework.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.MemoryContext.Item;

public class ContextWrappersTest {

  /**
   * The three pools are distinct lambda instances, so canRead, canWrite and the master's select
   * tell them apart only by identity.
   */
  private final OmeaPool open = slot -> null, readOnly = slot -> null, secret = slot -> null;
  private final Item a = new Item("a", open), r = new Item("r", readOnly), s = new Item("s", secret);
  private final MemoryContext master = new MemoryContext();
  private final List<Object> errors = new ArrayList<>();
  /**
   * Collects whatever a refused deferred call reports, so the refusal checks can count the
   * reports.
   */
  private final QueryMonitor monitor = errors::add;

  {
    // JUnit builds a new test instance for each test method, so every test starts with a fresh
    // master holding a, r and s.
    master.items.addAll(List.of(a, r, s));
  }

  /**
   * A query carries only its pool, and the master's select returns the items whose pool is that
   * same instance.
   */
  private Query query(OmeaPool pool) {
    return () -> pool;
  }

  @Test
  public void secureContextPassesAllowedPoolsAndRefusesTheOthers() throws Exception {
    SecureContext context = new SecureContext(master) {
      public boolean canRead(OmeaPool pool) {
        return pool != secret;
      }

      public boolean canWrite(OmeaPool pool) {
        return pool == open;
      }
    };
    assertSame(a, context.get(a));
    assertSame(r, context.get(r, true));
    assertSame(a, context.getCached(a));
    assertSame(a, context.getCached(a, true));
    // Reading the readOnly pool is allowed, and the master filters by pool, so only r comes back.
    assertEquals(List.of(r), context.select(query(readOnly)).getObjects());
    // The limit of 1 reaches the master, which stops after the first match, a.
    assertEquals(List.of(a), context.select(query(open), 1).getObjects());
    context.getLater(a, monitor);
    context.selectLater(query(open), monitor);
    // Allowed deferred calls are passed on and recorded by the master, and the master never calls
    // the monitor.
    assertEquals(List.of("getLater " + a, "selectLater"), master.calls);

    // The master's createTransaction returns the master itself, so the transaction's updates land
    // in master.updates.
    IsolatedContext transaction = context.createTransaction();
    assertSame(r, transaction.get(r));
    assertSame(a, transaction.get(a, true));
    assertEquals(List.of(a), transaction.select(query(open)).getObjects());
    assertSame(open, transaction.buildTransitoryObject(query(open)).getPool());
    transaction.updateObjects(List.of(a));
    assertEquals(List.of(List.of(a)), master.updates);

    // refusals
    assertThrows(OmeaException.class, () -> context.get(s));
    // The refusal does not depend on errorIfNone, so passing false still throws.
    assertThrows(OmeaException.class, () -> context.get(s, false));
    // For these calls the test only requires some RuntimeException, not an OmeaException.
    assertThrows(RuntimeException.class, () -> context.getCached(s));
    assertThrows(RuntimeException.class, () -> context.getCached(s, false));
    // Refused deferred calls do not throw: each reports once to the monitor and never reaches the
    // master, so there are two errors and still two calls.
    context.getLater(s, monitor);
    context.selectLater(query(secret), monitor);
    assertEquals(2, errors.size());
    assertEquals(2, master.calls.size());
    // The chain includes getObjects, so the refusal may come from select or from reading its
    // result.
    assertThrows(OmeaException.class, () -> context.select(query(secret)).getObjects());
    assertThrows(OmeaException.class, () -> context.select(query(secret), 1).getObjects());
    assertThrows(OmeaException.class, () -> transaction.get(s));
    assertThrows(OmeaException.class, () -> transaction.get(s, false));
    assertThrows(OmeaException.class, () -> transaction.select(query(secret)).getObjects());
    // readOnly is readable but not writable, so building a transitory object in it is refused.
    assertThrows(OmeaException.class, () -> transaction.buildTransitoryObject(query(readOnly)));
    // One unwritable object refuses the whole batch, and the update count stays at 1.
    assertThrows(OmeaException.class, () -> transaction.updateObjects(List.of(a, r)));
    assertEquals(1, master.updates.size());

    // Without overrides, SecureContext allowed neither reading a nor updating it.
    SecureContext plain = new SecureContext(master);
    assertThrows(OmeaException.class, () -> plain.get(a));
    assertThrows(OmeaException.class, () -> plain.createTransaction().updateObjects(List.of(a)));
  }

  @Test
  public void virtualContextForwardsTheMastersNoticesToItsOwnListeners() {
    VirtualContext context = new VirtualContext(master);
    // Constructing the wrapper registered it as the master's only listener.
    assertEquals(List.of(context), master.listeners);

    List<String> heard = new ArrayList<>();
    ContextListener listener = new ContextListener() {
      public void transactionCommited(TransactionNotice notice) {
        heard.add("commited");
      }

      public void contextOpened() {
        heard.add("opened");
      }

      public void contextClosed() {
        heard.add("closed");
      }
    };
    context.addContextListener(listener);
    // Listeners added to the wrapper are kept by the wrapper, and the master still sees only the
    // wrapper.
    assertEquals(List.of(context), master.listeners);
    // Plays the master's part by firing one notice of each kind through its listener list.
    for (ContextListener l : master.listeners) {
      l.contextOpened();
      l.transactionCommited(new TransactionNotice());
      l.contextClosed();
    }
    assertEquals(List.of("opened", "commited", "closed"), heard);

    context.removeContextListener(listener);
    // After removal, a notice from the master no longer reaches the listener, so heard stays at
    // three entries.
    master.listeners.get(0).contextOpened();
    assertEquals(3, heard.size());
  }
}
