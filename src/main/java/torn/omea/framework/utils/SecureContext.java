package torn.omea.framework.utils;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;

/**
 The <code>SecureContext</code> is an <code>DedicatedContext</code> extension
that provides security checking.

<p>
  It uses two standard methods that can be overriden by the subclasses:<br>
  <code>public boolean canRead(OmeaPool pPool)</code><br>
  <code>public boolean canWrite(OmeaPool pPool)</code><br>
  <br>Both methods uses only pool information.
</p>
@see torn.omea.framework.transaction.IsolatedContext
@see DedicatedContext
*/

public class SecureContext extends DedicatedContext {

  /**
   Create the secured context by using another context as it mirrors.
  */

  public SecureContext(OmeaContext context) {
    super(context);
  }

  /**
   The standard method that should check whether this context can read
  objects from the specified <code>pPool</code>.<br>
  By default this method always return <code>false</code>.
  */

  public boolean canRead(OmeaPool pPool) {
    // Read access is denied by default, so subclasses must override this to grant any access.
    return (false);
  }

  /**
   The standard method that should check whether this context can write
  objects from the specified <code>pPool</code>.<br>
  By default this method always return <code>false</code>.
  */

  public boolean canWrite(OmeaPool pPool) {
    // Write access is likewise denied by default.
    return (false);
  }

  // OmeaContext interface

  /**
   Return the object with the specified <code>oid</code> id or
  throw an exception if the user has no permission to read this object.
  */

  public OmeaObject get(OmeaObjectId oId) throws OmeaException {
    if (!canRead(oId.getPool()))
      throw new OmeaException("No permission to read " + oId);
    return (super.get(oId)); // OmeaException
  }

  /**
   Return the object with the specified <code>oid</code> id; the
  behavior when there is no object depends on <code>errorIfNone</code>.
  The exception will be thrown if the user has no permission to read
  this object.
  */

  public OmeaObject get(OmeaObjectId oId, boolean errorIfNone) throws OmeaException {
    if (!canRead(oId.getPool()))
      throw new OmeaException("No permission to read " + oId);
    return (super.get(oId, errorIfNone)); // OmeaException
  }

  /**
   Return the object with the specified <code>oid</code> id if the user
  has permission to read this object or thrown an exception otherwise.
  */

  public OmeaObject getCached(OmeaObjectId oId) {
    // Uses an unchecked exception because getCached declares no OmeaException.
    if (!canRead(oId.getPool()))
      throw new RuntimeException("No permission to read " + oId);
    return (super.getCached(oId));
  }

  /**
   Return the object with the specified <code>oid</code> id if the user
  has permission to read this object or thrown an exception otherwise.
  If there is no object then the behavior depends on
  the parameter <code>errorIfNone</code>.
  */

  public OmeaObject getCached(OmeaObjectId oId,
                              boolean errorIfNone) throws OmeaObjectUnavailableException {
    if (!canRead(oId.getPool()))
      throw new RuntimeException("No permission to read " + oId);
    return (super.getCached(oId, errorIfNone));
  }

  /**
   Return the object with the specified <code>oid</code> id to the specifetd
  <code>qMonitor</code> if the user has permission to read this object
  or report an error otherwise.
  */

  public void getLater(OmeaObjectId oId, QueryMonitor qMonitor) {
    if (!canRead(oId.getPool())) {
      // Asynchronous calls report the refusal to the monitor instead of throwing, and never reach
      // the master context.
      qMonitor.queryError(
          new OmeaException("No permission to read " + oId));
      return;
    }
    super.getLater(oId, qMonitor);
  }

  /**
   Select objects using the specified <code>query</code> if the user
  has permission to read objects from the <code>query</code> pool or
  return the error as the <code>QueryResult</code> otherwise.
  */

  public QueryResult select(Query query) {
    if (!canRead(query.getPool()))
      return (new ErrorQueryResult(new OmeaException("No permission to read " + query)));
    return (super.select(query));
  }

  /**
   Select objects using the specified <code>query</code><br>
  and the limit <code>iMaxObjects</code> if the user
  has permission to read objects from the <code>query</code> pool or
  return the error as the <code>QueryResult</code> otherwise.
  */

  public QueryResult select(Query query, int iMaxObjects) {
    if (!canRead(query.getPool()))
      return (new ErrorQueryResult(new OmeaException("No permission to read " + query)));
    return (super.select(query, iMaxObjects));
  }

  /**
   Select objects asynchronously using the specified
  <code>query</code> to the specifetd <code>qMonitor</code>
  if the user has permission to read objects from the <code>query</code> pool or
  return the error to the <code>qMonitor</code> otherwise.
  */

  public void selectLater(Query query, QueryMonitor qMonitor) {
    if (!canRead(query.getPool())) {
      qMonitor.queryError(
          new OmeaException("No permission to read " + query));
      return;
    }

    super.selectLater(query, qMonitor);
  }

  /**
   Create and return an isolatedContext for making transactions.
  The returned <code>IsolatedContext</code> will check the
  permissions before every operation.
  @see DedicatedIsolatedContext
  */

  public IsolatedContext createTransaction() throws OmeaException {
    // This transaction class checks access through the enclosing SecureContext on each call, so
    // later overrides of canRead and canWrite apply to open transactions too.
    class SecureIsolatedContext extends DedicatedIsolatedContext {
      public SecureIsolatedContext(IsolatedContext context) {
        super(context);
      }

      public OmeaObject get(OmeaObjectId id) throws OmeaException {
        if (!SecureContext.this.canRead(id.getPool()))
          throw new OmeaException("No permission to read " + id);
        return (super.get(id));
      }

      public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
        if (!SecureContext.this.canRead(id.getPool()))
          throw new OmeaException("No permission to read " + id);
        return (super.get(id, errorIfNone));
      }

      public QueryResult select(Query query) {
        if (!SecureContext.this.canRead(query.getPool()))
          return (new ErrorQueryResult(new OmeaException("No permission to read " + query)));
        return (super.select(query));
      }

      /**
       * Building a transitory object is treated as a write to the query's pool.
       */
      public OmeaObject buildTransitoryObject(Query query) throws OmeaException {
        if (!SecureContext.this.canWrite(query.getPool())) {
          throw new OmeaException("No permission to write " + query);
        }
        return (super.buildTransitoryObject(query));
      }

      public void updateObjects(Collection coObjects) throws OmeaException {
        // Every object is checked before any is passed on, so a single denied pool rejects the
        // whole batch and no partial update takes place.
        for (Iterator iterator = coObjects.iterator(); iterator.hasNext(); ) {
          OmeaObject object = (OmeaObject)iterator.next();
          if (!SecureContext.this.canWrite(object.getPool())) {
            throw new OmeaException("No permission to write " + object.getPool());
          }
        }
        super.updateObjects(coObjects);
      }
    }

    return (new SecureIsolatedContext(super.createTransaction()));
  }

}
