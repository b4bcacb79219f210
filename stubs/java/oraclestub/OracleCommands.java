/*
 * Stand-in for the Oracle database (not part of the product): the Oracle-only statements the tool
 * runs, carried out on H2. A disabled constraint or trigger and an unusable index are dropped from
 * H2 with their definitions saved in SYS.STUB_SAVED, so they are really out of force, and are
 * created again from it when enabled or rebuilt; the dictionary views show them meanwhile.
 */
package oraclestub;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleCommands {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern RESTRICT = Pattern.compile("\\s*alter\\s+system\\s+(enable|disable)\\s+restricted\\s+session\\s*", FLAGS);
    private static final Pattern TRIGGER = Pattern.compile("\\s*alter\\s+trigger\\s+([^\\s.]+)\\.(\\S+)\\s+(enable|disable)\\s*", FLAGS);
    /**
     * The table named in the statement is not captured, so the constraint is found by owner and
     * name alone, while Oracle rejects a constraint that is not on the named table. A USING INDEX
     * TABLESPACE clause is accepted and ignored.
     */
    private static final Pattern CONSTRAINT = Pattern.compile(
            "\\s*alter\\s+table\\s+([^\\s.]+)\\.\\S+\\s+(enable|disable)\\s+constraint\\s+(\\S+)(\\s+using\\s+index\\s+tablespace\\s+\\S+)?\\s*", FLAGS);
    private static final Pattern INDEX = Pattern.compile(
            "\\s*alter\\s+index\\s+([^\\s.]+)\\.(\\S+)\\s+(unusable|rebuild|logging)(\\s+nologging)?\\s*", FLAGS);
    private static final Pattern CREATE_INDEX = Pattern.compile("\\s*create\\s+(unique\\s+)?index\\s.*?\\son\\s[^(]*\\(", FLAGS);
    private static final Pattern BLOCK = Pattern.compile("\\s*declare\\s.*?BLK_COUNT\\s+NUMBER\\s*:=\\s*(\\d+).*?"
            + "MERGE\\s+INTO\\s+(\\S+)\\s+ORIGIN_TABLE.*?SELECT\\s+(\\S+)\\s+AS\\s+S_VALUE\\s.*?UPDATE\\s+SET\\s.*?\\sWHERE\\s+(DECODE\\s*\\()?.*", FLAGS);

    /** What a stand-in statement does when it is executed. */
    private interface Action {
        void run(Connection h2) throws SQLException;
    }

    /** The objects that are disabled by dropping them and saving their definition. */
    private enum Kind {
        CONSTRAINT("SELECT TABLE_NAME, CONSTRAINT_TYPE, R_CONSTRAINT_NAME, CONSTRAINT_NAME FROM SYS.ALL_CONSTRAINTS"
                + " WHERE OWNER = ? AND CONSTRAINT_NAME = ? AND STATUS = 'ENABLED'",
                "SELECT TABLE_NAME, COLUMN_NAME, POSITION, NULL FROM SYS.ALL_CONS_COLUMNS WHERE OWNER = ? AND CONSTRAINT_NAME = ?",
                "ALTER TABLE \"%1$s\".\"%2$s\" DROP CONSTRAINT \"%1$s\".\"%3$s\"", "ALTER TABLE .* ADD CONSTRAINT %s .*"),
        INDEX("SELECT TABLE_NAME, UNIQUENESS, NULL, H2_NAME FROM SYS.STUB_INDEXES WHERE OWNER = ? AND INDEX_NAME = ?",
                "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_POSITION, DESCEND FROM SYS.ALL_IND_COLUMNS WHERE INDEX_OWNER = ? AND INDEX_NAME = ?",
                "DROP INDEX \"%1$s\".\"%3$s\"", "CREATE .*INDEX %s ON .*"),
        TRIGGER("SELECT TABLE_NAME, TRIGGERING_EVENT, NULL, TRIGGER_NAME FROM SYS.ALL_TRIGGERS"
                + " WHERE OWNER = ? AND TRIGGER_NAME = ? AND STATUS = 'ENABLED'",
                null, "DROP TRIGGER \"%1$s\".\"%3$s\"", "CREATE .*TRIGGER %s .*");

        private final String lookup;
        private final String columns;
        private final String drop;
        private final String definition;

        Kind(String lookup, String columns, String drop, String definition) {
            this.lookup = lookup;
            this.columns = columns;
            this.drop = drop;
            this.definition = definition;
        }
    }

    private OracleCommands() {
    }

    /**
     * A statement that carries out the Oracle-only SQL when executed, or null for any other SQL.
     */
    static Object prepare(Connection h2, String sql) {
        Action action = parse(sql);
        if (action == null) {
            return null;
        }
        int[] batch = new int[1];
        return Proxy.newProxyInstance(OracleCommands.class.getClassLoader(), new Class<?>[] {CallableStatement.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "execute":
                        case "executeUpdate":
                            action.run(h2);
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : (Object) 0;
                        case "addBatch":
                            batch[0]++;
                            return null;
                        case "executeBatch":
                            int[] counts = new int[batch[0]];
                            for (; batch[0] > 0; batch[0]--) {
                                action.run(h2);
                            }
                            return counts;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return sql;
                        default:
                            // Every other method does nothing here: setters and close are ignored,
                            // and getters answer null, false or 0. This is unlike a driver's
                            // CallableStatement, whose isClosed, for example, turns true after
                            // close.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE
                                    : method.getReturnType() == int.class ? (Object) 0 : null;
                    }
                });
    }

    private static Action parse(String sql) {
        Matcher m = RESTRICT.matcher(sql);
        if (m.matches()) {
            // H2's exclusive mode keeps other sessions out until it is lifted.
            String exclusive = "enable".equalsIgnoreCase(m.group(1)) ? "1" : "0";
            // In H2 this also pauses statements on connections already open, while Oracle leaves
            // open sessions running and still lets in users who hold the RESTRICTED SESSION
            // privilege.
            return h2 -> execute(h2, "SET EXCLUSIVE " + exclusive);
        }
        m = TRIGGER.matcher(sql);
        if (m.matches()) {
            return toggle(Kind.TRIGGER, m.group(1), m.group(2), "enable".equalsIgnoreCase(m.group(3)));
        }
        m = CONSTRAINT.matcher(sql);
        if (m.matches()) {
            return toggle(Kind.CONSTRAINT, m.group(1), m.group(3), "enable".equalsIgnoreCase(m.group(2)));
        }
        m = INDEX.matcher(sql);
        if (m.matches()) {
            String operation = m.group(3).toLowerCase();
            // LOGGING only checks that the index exists and changes nothing, unlike Oracle, which
            // sets the index's logging attribute. A NOLOGGING after REBUILD is ignored in the same
            // way.
            if ("logging".equals(operation)) {
                String owner = name(m.group(1));
                String index = name(m.group(2));
                return h2 -> {
                    if (!exists(h2, "SELECT 1 FROM SYS.ALL_INDEXES WHERE OWNER = ? AND INDEX_NAME = ?", owner, index)) {
                        throw new SQLException("ORA-01418: specified index does not exist: " + owner + '.' + index);
                    }
                };
            }
            return toggle(Kind.INDEX, m.group(1), m.group(2), "rebuild".equals(operation));
        }
        m = CREATE_INDEX.matcher(sql);
        if (m.lookingAt()) {
            // Oracle's physical attributes after the column list have no meaning for H2.
            int depth = 0;
            int end = m.end() - 1;
            do {
                depth += sql.charAt(end) == '(' ? 1 : sql.charAt(end) == ')' ? -1 : 0;
                end++;
            } while (depth > 0 && end < sql.length());
            String create = sql.substring(0, end);
            return h2 -> execute(h2, create);
        }
        m = BLOCK.matcher(sql);
        // The PL/SQL block is not run as Oracle would run it. Only the block count, the table, the
        // column and whether the WHERE starts with DECODE are read from it, and the shuffle is
        // redone in Java.
        if (m.matches()) {
            int blocks = Integer.parseInt(m.group(1));
            String table = m.group(2);
            String column = m.group(3);
            boolean nullSafe = m.group(4) != null;
            return h2 -> shuffle(h2, table, column, blocks, nullSafe);
        }
        return null;
    }

    private static String name(String identifier) {
        return identifier.startsWith("\"") ? identifier.substring(1, identifier.length() - 1) : identifier.toUpperCase();
    }

    private static Action toggle(Kind kind, String ownerName, String objectName, boolean enable) {
        String owner = name(ownerName);
        String name = name(objectName);
        return h2 -> {
            if (enable) {
                enable(h2, kind, owner, name);
            } else {
                disable(h2, kind, owner, name);
            }
        };
    }

    private static void disable(Connection h2, Kind kind, String owner, String name) throws SQLException {
        if (exists(h2, "SELECT 1 FROM SYS.STUB_SAVED WHERE KIND = ? AND OWNER = ? AND NAME = ?", kind.name(), owner, name)) {
            return;
        }
        String table;
        String type;
        String referenced;
        String h2Name;
        try (PreparedStatement lookup = h2.prepareStatement(kind.lookup)) {
            lookup.setString(1, owner);
            lookup.setString(2, name);
            try (ResultSet rs = lookup.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(String.format("ORA-04043: %s %s.%s does not exist", kind.name().toLowerCase(), owner, name));
                }
                table = rs.getString(1);
                type = rs.getString(2);
                referenced = rs.getString(3);
                h2Name = rs.getString(4);
            }
        }
        String ddl = definition(h2, String.format(kind.definition, Pattern.quote("\"" + owner + "\".\"" + h2Name + '"')));
        List<Object[]> columns = new ArrayList<>();
        if (kind.columns != null) {
            try (PreparedStatement lookup = h2.prepareStatement(kind.columns)) {
                lookup.setString(1, owner);
                lookup.setString(2, name);
                try (ResultSet rs = lookup.executeQuery()) {
                    while (rs.next()) {
                        columns.add(new Object[] {rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4)});
                    }
                }
            }
        }
        execute(h2, String.format(kind.drop, owner, table, h2Name));
        update(h2, "INSERT INTO SYS.STUB_SAVED VALUES (?, ?, ?, ?, ?, ?, ?)", kind.name(), owner, name, table, type, referenced, ddl);
        for (Object[] column : columns) {
            update(h2, "INSERT INTO SYS.STUB_SAVED_COLUMNS VALUES (?, ?, ?, ?, ?, ?, ?)", kind.name(), owner, name,
                    column[0], column[1], column[2], column[3]);
        }
    }

    /**
     * Creates the object again from its saved definition; H2 checks the data of a constraint as it
     * is added, so a constraint the data breaks stays disabled.
     */
    private static void enable(Connection h2, Kind kind, String owner, String name) throws SQLException {
        String ddl = null;
        try (PreparedStatement saved = h2.prepareStatement("SELECT DDL FROM SYS.STUB_SAVED WHERE KIND = ? AND OWNER = ? AND NAME = ?")) {
            saved.setString(1, kind.name());
            saved.setString(2, owner);
            saved.setString(3, name);
            try (ResultSet rs = saved.executeQuery()) {
                if (rs.next()) {
                    ddl = rs.getString(1);
                }
            }
        }
        if (ddl == null) {
            if (!exists(h2, kind.lookup, owner, name)) {
                throw new SQLException(String.format("ORA-04043: %s %s.%s does not exist", kind.name().toLowerCase(), owner, name));
            }
            return;
        }
        execute(h2, ddl);
        update(h2, "DELETE FROM SYS.STUB_SAVED WHERE KIND = ? AND OWNER = ? AND NAME = ?", kind.name(), owner, name);
        update(h2, "DELETE FROM SYS.STUB_SAVED_COLUMNS WHERE KIND = ? AND OWNER = ? AND NAME = ?", kind.name(), owner, name);
    }

    /**
     * The object's statement from H2's own script of the database, with the data check that the
     * script leaves out put back.
     */
    private static String definition(Connection h2, String regex) throws SQLException {
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        try (Statement statement = h2.createStatement();
                ResultSet rs = statement.executeQuery("SCRIPT NODATA NOPASSWORDS NOSETTINGS NOVERSION")) {
            while (rs.next()) {
                String line = rs.getString(1);
                if (pattern.matcher(line).matches()) {
                    return line.replaceAll(";\\s*$", "").replaceAll("\\s+NOCHECK$", "");
                }
            }
        }
        throw new SQLException("No definition found for " + regex);
    }

    /**
     * The PL/SQL shuffle block: the table's rows in ROWID order split into the given number of
     * groups as NTILE does, the column's values randomly permuted within each group, and only the
     * rows whose value changes updated: as "<>" decides, never to or from null; as DECODE decides,
     * to and from null too.
     */
    private static void shuffle(Connection h2, String table, String column, int blocks, boolean nullSafe) throws SQLException {
        List<Object> ids = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try (Statement statement = h2.createStatement();
                ResultSet rs = statement.executeQuery("SELECT _ROWID_, " + column + " FROM " + table + " ORDER BY _ROWID_")) {
            while (rs.next()) {
                ids.add(rs.getObject(1));
                values.add(rs.getObject(2));
            }
        }
        try (PreparedStatement update = h2.prepareStatement("UPDATE " + table + " SET " + column + " = ? WHERE _ROWID_ = ?")) {
            int start = 0;
            for (int block = 0; block < blocks && start < ids.size(); block++) {
                int size = ids.size() / blocks + (block < ids.size() % blocks ? 1 : 0);
                List<Object> shuffled = new ArrayList<>(values.subList(start, start + size));
                Collections.shuffle(shuffled);
                for (int i = 0; i < size; i++) {
                    Object old = values.get(start + i);
                    Object value = shuffled.get(i);
                    if (old == null || value == null ? nullSafe && old != value : !sameValue(old, value)) {
                        update.setObject(1, value);
                        update.setObject(2, ids.get(start + i));
                        update.executeUpdate();
                    }
                }
                start += size;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean sameValue(Object a, Object b) {
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable<Object>) a).compareTo(b) == 0 : a.equals(b);
    }

    private static boolean exists(Connection h2, String sql, String... params) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void update(Connection h2, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    private static void execute(Connection h2, String sql) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            statement.execute(sql);
        }
    }
}
