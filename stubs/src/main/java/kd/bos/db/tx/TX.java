// Stand-in for the platform's thread-bound transactions, on the JDBC connection of kd.bos.db.DB.
// requiresNew/beginNew suspend the thread's transaction and start an independent one, ended by closing the
// handle (or by end()); required joins the current one. A transaction commits unless marked for rollback
// (TXHandle.markRollback), and its commit listeners are told after it has ended and the suspended
// transaction is current again.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TX {

    private static final Log log = LogFactory.getLog(TX.class);

    private static final ThreadLocal<TXContext> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String tag) {
        TXContext ctx = new TXContext(tag, CURRENT.get());
        CURRENT.set(ctx);
        return new TXHandle(ctx, true);
    }

    public static TXHandle required(String tag) {
        TXContext current = CURRENT.get();
        return current != null ? new TXHandle(current, false) : requiresNew(tag);
    }

    public static TXHandle beginNew() {
        return requiresNew("beginNew");
    }

    public static void end() {
        TXContext current = CURRENT.get();
        if (current == null) {
            throw new IllegalStateException("no transaction to end");
        }
        complete(current);
    }

    public static boolean inTX() {
        return CURRENT.get() != null;
    }

    public static TXContext __getTXContext() {
        return CURRENT.get();
    }

    public static String getWrittenRouteKey() {
        TXContext current = CURRENT.get();
        return current == null ? null : current.getWrittenRouteKey();
    }

    public static void addCommitListener(CommitListener listener) {
        TXContext current = CURRENT.get();
        if (current == null) {
            throw new IllegalStateException("no transaction to listen to");
        }
        current.getListeners().add(listener);
    }

    static void complete(TXContext ctx) {
        if (CURRENT.get() != ctx) {
            throw new IllegalStateException("transaction " + ctx.getTag() + " is not the current one");
        }
        if (ctx.getSuspended() == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx.getSuspended());
        }
        boolean committed = !ctx.isRollbackOnly();
        SQLException failure = null;
        Connection conn = ctx.getConnection();
        if (conn != null) {
            try {
                if (committed) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } catch (SQLException e) {
                failure = e;
                committed = false;
                try {
                    conn.rollback();
                } catch (SQLException ignore) {
                }
            } finally {
                try {
                    conn.close();
                } catch (SQLException ignore) {
                }
            }
        }
        for (CommitListener listener : ctx.getListeners()) {
            try {
                if (committed) {
                    listener.onCommitted();
                } else {
                    listener.onRollbacked();
                }
            } catch (Exception e) {
                log.error("commit listener of transaction " + ctx.getTag() + " failed", e);
            }
        }
        if (failure != null) {
            throw new IllegalStateException("commit of transaction " + ctx.getTag() + " failed", failure);
        }
    }
}
