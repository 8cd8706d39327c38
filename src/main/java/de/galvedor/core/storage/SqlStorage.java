/*
 * Stores rows as one JSON text per key in SQL tables, and copies chosen fields into extra
 * f_-prefixed VARCHAR columns so they can be searched. All database work runs on one daemon
 * thread: connect() and every table operation hand work to that executor, and the single
 * Connection field is opened, checked and reopened only there, so calls run one after another.
 * Tables are created and migrated the first time table() asks for them, and are then cached by
 * name. connect() opens the connection up front so errors show early, and close() drains the queue
 * before closing the connection.
 */
package de.galvedor.core.storage;

import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/** Storage-Backend über JDBC – MySQL/MariaDB, PostgreSQL oder SQLite. Fehlt der Treiber für den gewählten Typ, gibt es eine klare Fehlermeldung. */
public final class SqlStorage implements StorageBackend {

    /** DB-Dialekt. */
    public enum Dialect { SQLITE, MARIADB, POSTGRES }

    /**
     * Picks the driver class, the type of the data column, and how create() reads existing columns
     * and indexes.
     */
    private final Dialect dialect;
    /**
     * Returned unchanged by type(), so "mysql" and "mariadb" share the MARIADB dialect but each
     * reports the name it was built with.
     */
    private final String type;
    private final String url;
    private final Properties props;
    private final Logger log;

    /**
     * The only thread that uses conn; being a daemon, it does not keep the JVM running if close()
     * is never called.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AWD-SQL");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed by the name Names.table builds; it is only touched inside the synchronized table().
     */
    private final Map<String, SqlTable> tables = new LinkedHashMap<>();
    /**
     * Read and replaced only by work on the SQL thread, except in close(), which reads it after
     * shutting the executor down.
     */
    private Connection conn;

    /**
     * @param type      {@code "sqlite"}, {@code "mysql"}, {@code "mariadb"} oder {@code "postgresql"}
     * @param url       vollständige JDBC-URL
     * @param user      Benutzer ({@code null}/leer → kein Benutzer in den Props setzen, z. B. bei SQLite)
     * @param password  Passwort ({@code null} → kein Passwort setzen, z. B. bei SQLite)
     * @param log       Logger für Fehler
     */
    public SqlStorage(String type, Dialect dialect, String url, String user, String password, Logger log) {
        this.type = type;
        this.dialect = dialect;
        this.url = url;
        this.log = log;
        this.props = new Properties();
        // An empty user is left out, but a password is set even when it is the empty string; only
        // null skips it.
        if (user != null && !user.isEmpty()) props.setProperty("user", user);
        if (password != null) props.setProperty("password", password);
    }

    /** Baut die Verbindung auf dem SQL-Thread auf und wartet bis zu 20 Sekunden darauf. */
    public void connect() throws SQLException {
        try {
            // A timeout raises TimeoutException, which the generic catch below wraps; Future.get
            // with a timeout does not cancel the task, so the connection attempt may still finish
            // later.
            exec.submit(() -> { connection(); return null; }).get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // SQLExceptions from the driver reach the caller unwrapped; any other cause is wrapped
            // with the cause's text as the message.
            if (e.getCause() instanceof SQLException se) throw se;
            throw new SQLException(String.valueOf(e.getCause()), e.getCause());
        } catch (Exception e) {
            throw new SQLException("Verbindung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /** Instanziiert den JDBC-Treiber für den Dialekt per Reflexion. */
    private static Driver driverFor(Dialect dialect) throws SQLException {
        String cls = switch (dialect) {
            case SQLITE -> "org.sqlite.JDBC";
            case MARIADB -> "org.mariadb.jdbc.Driver";
            case POSTGRES -> "org.postgresql.Driver";
        };
        try {
            // Loading by reflection means the driver jar only has to be present at runtime; a
            // missing class becomes the "JDBC-Treiber fehlt" SQLException, which names the class.
            return (Driver) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("JDBC-Treiber fehlt: " + cls, e);
        }
    }

    /** Holt (oder öffnet neu) die Verbindung – nur auf dem eigenen SQL-Thread nutzen. */
    private Connection connection() throws SQLException {
        if (conn != null) {
            try {
                // The current connection is reused only if it is open and answers isValid within 2
                // seconds; if the check throws, the code falls through and reconnects.
                if (!conn.isClosed() && conn.isValid(2)) return conn;
            } catch (SQLException ignored) {
            }
            // The stale connection is closed before it is replaced, and errors from closing it are
            // ignored.
            try { conn.close(); } catch (SQLException ignored) {}
        }
        Driver driver = driverFor(dialect);
        // Under JDBC, Driver.connect returns null rather than throwing when the URL is not meant
        // for that driver, hence the check below.
        conn = driver.connect(url, props);
        if (conn == null) throw new SQLException("Treiber akzeptiert die URL nicht");
        // Each statement commits on its own; no method here groups statements in a transaction.
        conn.setAutoCommit(true);
        return conn;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public synchronized Table table(String scope, String name, String... indexFields) {
        String t = Names.table(scope, name);
        // If create() throws, computeIfAbsent records no mapping, so a later call tries again. A
        // second call for the same scope and name returns the cached table with its first index
        // fields: table("s","n","a") and then table("s","n","b") both give a table indexed on a
        // only.
        return tables.computeIfAbsent(t, k -> {
            String[] cols = new String[indexFields.length];
            // The converted identifiers name both the f_<ident> columns and the <table>_<ident>
            // indexes.
            for (int i = 0; i < cols.length; i++) cols[i] = Names.ident(indexFields[i]);
            SqlTable table = new SqlTable(k, cols, indexFields);
            table.create();
            return table;
        });
    }

    @Override
    public void close() {
        // shutdown() lets queued work finish, waiting up to 10 seconds, before the connection is
        // closed on the calling thread.
        exec.shutdown();
        try {
            exec.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        try {
            if (conn != null) conn.close();
        } catch (SQLException ignored) {
        }
    }

    /** Führt eine DB-Arbeit auf dem SQL-Thread aus und liefert das Ergebnis. */
    private <T> CompletableFuture<T> run(SqlWork<T> work) {
        CompletableFuture<T> f = new CompletableFuture<>();
        // After close(), execute() rejects new work with RejectedExecutionException, thrown on the
        // caller's thread. Because connection() is called for every task, a dropped connection is
        // reopened before the next job.
        exec.execute(() -> {
            try {
                f.complete(work.apply(connection()));
            } catch (Throwable e) {
                log.warning("SQL-Fehler: " + e.getMessage());
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        T apply(Connection conn) throws SQLException;
    }

    /** Eine SQL-Tabelle: Schlüssel + komplettes JSON-Dokument + indizierte Spaltenfelder. */
    private final class SqlTable implements Table {
        private final String name;
        /**
         * Identifier forms of the index fields, in order; this order fixes the parameter positions
         * in put().
         */
        private final String[] idx;
        /** The index fields as given to table(), in the same order; put() reads the row by these. */
        private final String[] fields;

        SqlTable(String name, String[] idx, String[] fields) {
            this.name = name;
            this.idx = idx;
            this.fields = fields;
        }

        void create() {
            // MariaDB's TEXT holds at most 65,535 bytes, so it gets LONGTEXT; SQLite and
            // PostgreSQL TEXT have no such limit.
            String longText = dialect == Dialect.MARIADB ? "LONGTEXT" : "TEXT";
            try {
                // The calling thread waits here. create() must therefore never be reached from
                // work already running on the SQL thread, or the wait ends only at the 30-second
                // timeout.
                run(conn -> {
                    try (Statement st = conn.createStatement()) {
                        // For name t and idx [uuid] the statement becomes CREATE TABLE IF NOT
                        // EXISTS t (k VARCHAR(190) NOT NULL PRIMARY KEY, data TEXT NOT NULL,
                        // f_uuid VARCHAR(255)).
                        StringBuilder sql = new StringBuilder(
                                "CREATE TABLE IF NOT EXISTS " + name
                                        + " (k VARCHAR(190) NOT NULL PRIMARY KEY, data " + longText + " NOT NULL");
                        for (String col : idx) {
                            sql.append(", f_").append(col).append(" VARCHAR(255)");
                        }
                        sql.append(")");
                        // IF NOT EXISTS leaves an existing table unchanged, so index fields added
                        // later are only created by the ALTER and CREATE INDEX steps below.
                        st.execute(sql.toString());
                        Set<String> have = new HashSet<>();
                        Set<String> haveIdx = new HashSet<>();
                        // On MariaDB the current database's information_schema is queried, and the
                        // table name is lowercased on both sides so the match ignores case.
                        if (dialect == Dialect.MARIADB) {
                            try (PreparedStatement info = conn.prepareStatement(
                                    "SELECT LOWER(COLUMN_NAME) FROM information_schema.COLUMNS "
                                            + "WHERE TABLE_SCHEMA = DATABASE() AND LOWER(TABLE_NAME) = ?")) {
                                info.setString(1, name.toLowerCase(Locale.ROOT));
                                try (ResultSet rs = info.executeQuery()) {
                                    while (rs.next()) have.add(rs.getString(1));
                                }
                            }
                            try (PreparedStatement info = conn.prepareStatement(
                                    "SELECT DISTINCT LOWER(INDEX_NAME) FROM information_schema.STATISTICS "
                                            + "WHERE TABLE_SCHEMA = DATABASE() AND LOWER(TABLE_NAME) = ?")) {
                                info.setString(1, name.toLowerCase(Locale.ROOT));
                                try (ResultSet rs = info.executeQuery()) {
                                    while (rs.next()) haveIdx.add(rs.getString(1));
                                }
                            }
                        }
                        DatabaseMetaData meta = conn.getMetaData();
                        if (dialect != Dialect.MARIADB) {
                            // Der Tabellenname kann in der Datenbank in anderer Schreibweise abgelegt sein –
                            // daher exakt, klein und groß geschrieben abfragen.
                            for (String candidate : new String[]{name, name.toLowerCase(Locale.ROOT),
                                    name.toUpperCase(Locale.ROOT)}) {
                                // A null schema pattern searches every schema; column names are
                                // lowercased into the same set the MariaDB branch fills.
                                try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, candidate, null)) {
                                    while (rs.next()) have.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                                }
                                // unique=false lists all indexes, not only unique ones. If this
                                // lookup fails it is ignored, and a CREATE INDEX that then fails
                                // is ignored as well.
                                try (ResultSet rs = meta.getIndexInfo(conn.getCatalog(), null, candidate, false, false)) {
                                    while (rs.next()) {
                                        String n = rs.getString("INDEX_NAME");
                                        if (n != null) haveIdx.add(n.toLowerCase(Locale.ROOT));
                                    }
                                } catch (SQLException ignored) {
                                }
                            }
                        }
                        // For each index field, a missing f_ column is added and a missing
                        // <table>_<col> index is created, for example index t_uuid on f_uuid.
                        for (String col : idx) {
                            if (!have.contains(("f_" + col).toLowerCase(Locale.ROOT))) {
                                // Failures are swallowed so that a column reported under an
                                // unexpected spelling does not stop the table from opening.
                                try {
                                    st.execute("ALTER TABLE " + name + " ADD COLUMN f_" + col + " VARCHAR(255)");
                                } catch (SQLException ignored) {
                                }
                            }
                            if (!haveIdx.contains((name + "_" + col).toLowerCase(Locale.ROOT))) {
                                try {
                                    st.execute("CREATE INDEX " + name + "_" + col + " ON " + name + " (f_" + col + ")");
                                } catch (SQLException ignored) {
                                }
                            }
                        }
                    }
                    return null;
                }).get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Any failure or timeout surfaces to the table() caller as an
                // IllegalStateException, and nothing is cached.
                throw new IllegalStateException("Tabelle " + name + " konnte nicht angelegt werden: " + e.getMessage(), e);
            }
        }

        private Row parse(ResultSet rs) throws SQLException {
            // The row key comes from column k, and the fields come from parsing the full JSON in
            // data; the f_ columns are not read back.
            return Row.of(rs.getString("k"), Json.read(rs.getString("data")));
        }

        @Override
        public CompletableFuture<Optional<Row>> get(String key) {
            return run(conn -> {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT k, data FROM " + name + " WHERE k = ?")) {
                    ps.setString(1, key);
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() ? Optional.of(parse(rs)) : Optional.<Row>empty();
                    }
                }
            });
        }

        @Override
        public CompletableFuture<Void> put(Row row) {
            // Update first and insert only if no row matched. Since all work runs on the one SQL
            // thread, no other call of this storage can insert the same key between the two
            // statements.
            return run(conn -> {
                String json = Json.write(row.fields());
                // For idx [uuid] this builds UPDATE t SET data = ?, f_uuid = ? WHERE k = ?, with
                // parameters 1 = json, 2 = index value, 3 = key.
                StringBuilder upd = new StringBuilder("UPDATE " + name + " SET data = ?");
                for (String field : idx) upd.append(", f_").append(field).append(" = ?");
                upd.append(" WHERE k = ?");
                int changed;
                try (PreparedStatement ps = conn.prepareStatement(upd.toString())) {
                    int i = 1;
                    ps.setString(i++, json);
                    // Fields are looked up in the row by the names given to table(), and
                    // Json.indexValue turns each value into the stored string.
                    for (String field : fields) ps.setString(i++, Json.indexValue(row.get(field)));
                    ps.setString(i, row.key());
                    changed = ps.executeUpdate();
                }
                // Zero changed rows means the UPDATE found no row with this key, so the row is
                // inserted with the same column order.
                if (changed == 0) {
                    StringBuilder cols = new StringBuilder("k, data");
                    StringBuilder vals = new StringBuilder("?, ?");
                    for (String field : idx) {
                        cols.append(", f_").append(field);
                        vals.append(", ?");
                    }
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO " + name + " (" + cols + ") VALUES (" + vals + ")")) {
                        int i = 1;
                        ps.setString(i++, row.key());
                        ps.setString(i++, json);
                        for (String field : fields) ps.setString(i++, Json.indexValue(row.get(field)));
                        ps.executeUpdate();
                    }
                }
                return null;
            });
        }

        @Override
        public CompletableFuture<Boolean> delete(String key) {
            return run(conn -> {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM " + name + " WHERE k = ?")) {
                    ps.setString(1, key);
                    // true if at least one row was removed, false if the key did not exist.
                    return ps.executeUpdate() > 0;
                }
            });
        }

        @Override
        public CompletableFuture<List<Row>> find(String field, Object value) {
            String col = Names.ident(field);
            boolean indexed = false;
            // Only fields whose identifier form is in idx can be searched; anything else fails at
            // once without touching the database.
            for (String i : idx) if (i.equals(col)) indexed = true;
            if (!indexed) return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Feld " + field + " ist nicht indiziert"));
            return run(conn -> {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT k, data FROM " + name + " WHERE f_" + col + " = ?")) {
                    // The value goes through the same Json.indexValue conversion as in put(), so
                    // the comparison is between stored strings.
                    ps.setString(1, Json.indexValue(value));
                    return readAll(ps);
                }
            });
        }

        @Override
        public CompletableFuture<List<Row>> all() {
            // Loads every row of the table into one list in memory.
            return run(conn -> {
                try (PreparedStatement ps = conn.prepareStatement("SELECT k, data FROM " + name)) {
                    return readAll(ps);
                }
            });
        }

        private List<Row> readAll(PreparedStatement ps) throws SQLException {
            List<Row> out = new ArrayList<>();
            // Runs the query and parses each row; the caller still owns the statement and closes
            // it.
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(parse(rs));
            }
            return out;
        }

        @Override
        public CompletableFuture<Long> count() {
            return run(conn -> {
                try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + name);
                     ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) always returns one row; 0L only covers an empty result set.
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            });
        }
    }
}
