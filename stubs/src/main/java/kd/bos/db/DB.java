// Stand-in for the platform's database access: parameterised JDBC on one H2 database shared by every
// route and every account. Inside a TX transaction the statements run on that transaction's connection,
// and writes mark the route as written (TX.getWrittenRouteKey); outside one each call autocommits.
// The schema of the module's own tables and of the distributed-transaction stand-in's marks
// (SCHEMA_RESOURCES, plain SQL on the classpath) is applied the first time the database is used.
// Settings (System properties): db.url (default jdbc:h2:mem:mq;DB_CLOSE_DELAY=-1, an in-memory database
// that lives as long as the JVM), db.user (default sa), db.password (default empty).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXContext;
import kd.bos.util.StringUtils;

public class DB {

    public static final String URL_PROPERTY = "db.url";
    public static final String USER_PROPERTY = "db.user";
    public static final String PASSWORD_PROPERTY = "db.password";
    private static final String DEFAULT_URL = "jdbc:h2:mem:mq;DB_CLOSE_DELAY=-1";

    private static final String[] SCHEMA_RESOURCES = {
            "kd/bos/mq/dlx/t_dlx_message.sql",
            "kd/bos/mq/support/t_cbs_dtx_logs.sql",
            "kd/bos/kdtx/t_kdtx_received.sql"
    };

    private static volatile boolean schemaApplied;

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, false, sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    // True when the statement changed at least one row.
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return update(route, sql, params) > 0;
    }

    // The number of rows the statement changed.
    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, true, sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(route, false, tableName, conn -> {
            for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                try (ResultSet rs = conn.getMetaData().getTables(null, null, name, new String[]{"TABLE", "BASE TABLE"})) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    // A new connection; autocommit unless it serves a transaction.
    public static Connection openConnection(boolean autoCommit) throws SQLException {
        ensureSchema();
        Connection conn = connect();
        conn.setAutoCommit(autoCommit);
        return conn;
    }

    /**
     * In this stub the route never chooses the connection. Every route and account use the one
     * database named by db.url. The route key is only recorded as written inside a transaction and
     * shown in error messages.
     */
    private static <T> T run(DBRoute route, boolean write, String what, Work<T> work) {
        try {
            TXContext ctx = TX.__getTXContext();
            if (ctx != null) {
                Connection conn = ctx.getConnection();
                if (conn == null) {
                    conn = openConnection(false);
                    ctx.setConnection(conn);
                }
                T result = work.run(conn);
                if (write) {
                    ctx.markWritten(route == null ? null : route.getRouteKey());
                }
                return result;
            }
            try (Connection conn = openConnection(true)) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("DB error on " + route + ": " + what + ": " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Time)
                    && !(p instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) p).getTime()));
            } else if (p instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) p);
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL),
                System.getProperty(USER_PROPERTY, "sa"), System.getProperty(PASSWORD_PROPERTY, ""));
    }

    private static void ensureSchema() throws SQLException {
        if (schemaApplied) {
            return;
        }
        synchronized (DB.class) {
            if (schemaApplied) {
                return;
            }
            try (Connection conn = connect(); Statement st = conn.createStatement()) {
                for (String resource : SCHEMA_RESOURCES) {
                    String script = readResource(resource);
                    if (script == null) {
                        continue;
                    }
                    for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
            schemaApplied = true;
        }
    }

    private static String readResource(String name) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(name);
        if (in == null) {
            in = DB.class.getClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return StringUtils.fromInputStream(is, "UTF-8");
        } catch (IOException e) {
            throw new SQLException("can't read " + name, e);
        }
    }
}
