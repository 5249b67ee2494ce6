// Stand-in for the platform's transaction handle. Closing the handle that began a transaction ends it:
// commit, or rollback once markRollback() was called on it (or on a handle that joined it).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TXContext context;

    private final boolean owner;

    private boolean closed;

    TXHandle(TXContext context, boolean owner) {
        this.context = context;
        this.owner = owner;
    }

    public void markRollback() {
        context.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.complete(context);
        }
    }
}
