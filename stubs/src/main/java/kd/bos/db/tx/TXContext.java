// Stand-in for the platform's transaction context: one JDBC transaction on the thread, with its id, the
// connection kd.bos.db.DB opens for it on first use, the route written first, the rollback mark and the
// listeners to tell once it has ended. The transaction it suspended is resumed when it ends.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TXContext {

    private static final AtomicLong SEQ = new AtomicLong();

    private final long id = SEQ.incrementAndGet();

    private final String tag;

    private final TXContext suspended;

    private final List<CommitListener> listeners = new ArrayList<>();

    private Connection connection;

    private String writtenRouteKey;

    private boolean rollbackOnly;

    TXContext(String tag, TXContext suspended) {
        this.tag = tag;
        this.suspended = suspended;
    }

    public long id() {
        return id;
    }

    String getTag() {
        return tag;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void markWritten(String routeKey) {
        if (writtenRouteKey == null) {
            writtenRouteKey = routeKey;
        }
    }

    String getWrittenRouteKey() {
        return writtenRouteKey;
    }

    void markRollback() {
        rollbackOnly = true;
    }

    boolean isRollbackOnly() {
        return rollbackOnly;
    }

    TXContext getSuspended() {
        return suspended;
    }

    List<CommitListener> getListeners() {
        return listeners;
    }
}
