// Stand-in internal: the one in-memory H2 database behind every route, its id sequence and transaction scopes; not the platform itself.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Tables are created from the metadata on the classpath when the database is first used (and again after
 * {@link Platform#reset()}), so the ORM and the project's own SQL see the same tables.
 */
public final class Db {

    static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean ready;

    private Db() {
    }

    /** A transaction scope; conn is null for a "not supported" scope, owner is set when it joined another. */
    public static final class Tx {
        final Connection conn;
        final Tx owner;
        boolean rollback;

        Tx(Connection conn, Tx owner) {
            this.conn = conn;
            this.owner = owner;
        }
    }

    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** The next id of the one sequence (the first is 1 000 000 000 001). */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Runs work on the thread's transaction connection, or on a fresh auto-commit one. */
    public static <T> T run(Work<T> work) {
        Tx top = STACK.get().peek();
        try {
            if (top != null && top.conn != null) {
                return work.run(top.conn);
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("DB_ERROR", e.getMessage()));
        }
    }

    /** mode: required, requiresNew or notSupported. */
    public static Tx begin(String mode) {
        Deque<Tx> stack = STACK.get();
        Tx top = stack.peek();
        Tx tx;
        if ("notSupported".equals(mode)) {
            tx = new Tx(null, null);
        } else if ("required".equals(mode) && top != null && top.conn != null) {
            tx = new Tx(top.conn, top.owner != null ? top.owner : top);
        } else {
            try {
                Connection c = open();
                c.setAutoCommit(false);
                tx = new Tx(c, null);
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("DB_ERROR", e.getMessage()));
            }
        }
        stack.push(tx);
        return tx;
    }

    public static void markRollback(Tx tx) {
        (tx.owner != null ? tx.owner : tx).rollback = true;
    }

    public static void end(Tx tx) {
        STACK.get().remove(tx);
        if (tx.conn == null || tx.owner != null) {
            return;
        }
        try (Connection c = tx.conn) {
            if (tx.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("DB_ERROR", e.getMessage()));
        }
    }

    /** Binds values in order; dates go in as timestamps. */
    public static void bind(PreparedStatement ps, Object[] values) throws SQLException {
        for (int i = 0; values != null && i < values.length; i++) {
            Object v = values[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    static Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(URL);
        if (!ready) {
            createTables(c);
        }
        return c;
    }

    private static synchronized void createTables(Connection c) throws SQLException {
        if (ready) {
            return;
        }
        try (Statement st = c.createStatement()) {
            for (String id : Meta.ids()) {
                if (Meta.json(id).getString("table") != null) {
                    createTable(st, Meta.type(id), "fid BIGINT PRIMARY KEY");
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        ready = true;
    }

    private static void createTable(Statement st, DynamicObjectType t, String keys) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + keys + ")");
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if ("entry".equals(prop.kind)) {
                createTable(st, prop.itemType, "fentryid BIGINT PRIMARY KEY, " + Meta.owner(prop.itemType) + " BIGINT, fseq INT");
            } else if ("mulbasedata".equals(prop.kind)) {
                createTable(st, prop.itemType, "fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT");
            } else if (!"fid".equals(prop.column) && !"fentryid".equals(prop.column) && !"fseq".equals(prop.column)
                    && !"fpkid".equals(prop.column) && !"fbasedataid".equals(prop.column)) {
                // a basedata column holds the referenced entity's id, a number or a text
                String kind = "basedata".equals(prop.kind) ? ((Prop) Meta.type(prop.ref).getProperty("id")).kind : prop.kind;
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + prop.column + " " + sqlType(kind));
                if ("multilang".equals(prop.kind)) {
                    // the name table "<table>_l": one row per object and language
                    st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + "_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR)");
                    st.execute("ALTER TABLE " + t.getAlias() + "_l ADD COLUMN IF NOT EXISTS " + prop.column + " " + sqlType(prop.kind));
                }
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    /** Drops every table; they are created again from the metadata when next used. */
    static synchronized void dropAll() {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("DB_ERROR", e.getMessage()));
        }
        ready = false;
    }
}
