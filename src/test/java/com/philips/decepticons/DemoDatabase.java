/*
 * Prepares the demo database and a temporary directory holding the settings and mappings files,
 * runs the tool's main with those files, and records each log event as a "LEVEL logger message"
 * line. Each instance closes the tool's cached connection and runs the schema script again.
 * settings and mappings overwrite their files and return this, so a test chains them before run or
 * runArgs. query, execute and connect each open a session of their own.
 */
package com.philips.decepticons;

import com.philips.decepticons.internal.database.ConnectionPool;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Runs the command line against the demo schema of the Oracle stand-in (stubs/demo), a fresh copy
 * for every run, and keeps what the run logged.
 */
final class DemoDatabase {

    static final String URL = "jdbc:oraclestub:mem:demo;DB_CLOSE_DELAY=-1";
    /**
     * The stubs directory is resolved against the basedir system property, or against the parent
     * of the working directory when that property is unset.
     */
    private static final Path BASE = Paths.get(System.getProperty("basedir", ".."));

    /**
     * Cleared at the start of each runArgs, so it holds only the latest run; run and runArgs
     * return this same list, not a copy.
     */
    final List<String> log = new ArrayList<>();
    private final Path dir;
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            // Level and logger name come first so tests can match prefixes such as "INFO COMMAND
            // "; the rendered message needs no layout, which is why requiresLayout returns false.
            log.add(event.getLevel() + " " + event.getLoggerName() + " " + event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    DemoDatabase() throws Exception {
        closePool();
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after this connection closes, so
        // the objects the script creates are not dropped with it.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1;MODE=Oracle", "DEMO", "demo");
                Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + BASE.resolve("stubs/demo/schema.sql") + "'");
        }
        dir = Files.createTempDirectory("datamask");
        // An empty extra still writes the connection lines, and run always passes this file.
        settings("");
        mappings(new String(Files.readAllBytes(BASE.resolve("stubs/demo/mappings.json")), StandardCharsets.UTF_8));
    }

    /** Writes the settings file, with the extra lines given. */
    DemoDatabase settings(String extra) throws IOException {
        // Each call rewrites the whole file, so extras from an earlier call are dropped, not kept.
        Files.write(dir.resolve("settings.conf"), ("jdbc=" + URL + "\nuser=DEMO\npassword=demo\nschema=DEMO\n" + extra)
                .getBytes(StandardCharsets.UTF_8));
        return this;
    }

    DemoDatabase mappings(String json) throws IOException {
        Files.write(dir.resolve("mappings.json"), json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    String path(String file) {
        return dir.resolve(file).toString();
    }

    /** Runs the command line with the settings and mappings files and the given options. */
    List<String> run(String... options) {
        List<String> args = new ArrayList<>(List.of("-conf", path("settings.conf"), "--mappingsFile", path("mappings.json")));
        args.addAll(List.of(options));
        return runArgs(args.toArray(new String[0]));
    }

    List<String> runArgs(String... args) {
        log.clear();
        // A null name stands for the root logger. The appender is removed in finally so a run that
        // throws does not leave it collecting events for later tests.
        for (String name : new String[] {null, "COMMAND", "PARAMS"}) {
            (name == null ? Logger.getRootLogger() : LogManager.getLogger(name)).addAppender(appender);
        }
        try {
            DecepticonsApp.main(args);
        } finally {
            for (String name : new String[] {null, "COMMAND", "PARAMS"}) {
                (name == null ? Logger.getRootLogger() : LogManager.getLogger(name)).removeAppender(appender);
            }
        }
        return log;
    }

    boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    /** A session of its own on the demo database, saying it runs on the given machine (or none). */
    Connection connect(String machine) throws Exception {
        closePool();
        Properties info = new Properties();
        info.setProperty("user", "DEMO");
        info.setProperty("password", "demo");
        if (machine != null) {
            // Set only for a non-null machine, so connect(null) sends no machine property.
            info.setProperty("v$session.machine", machine);
        }
        return DriverManager.getConnection(URL, info);
    }

    void execute(String sql) throws Exception {
        try (Connection connection = connect(null); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The rows of a query on the demo database, through a session of its own. */
    List<List<Object>> query(String sql) throws Exception {
        try (Connection connection = connect(null);
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    int type = rs.getMetaData().getColumnType(i);
                    // BLOBs become ISO-8859-1 strings with one char per byte, so binary content
                    // compares as text and can be checked by prefix. CLOBs are read as strings,
                    // and other values keep the driver's Java type.
                    row.add(type == Types.BLOB ? bytes(rs.getBytes(i)) : type == Types.CLOB ? rs.getString(i) : rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static String bytes(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
    }

    /** The tool keeps one connection for the life of the process; each test starts its own. */
    static void closePool() throws Exception {
        // Reflection reads the static field named connection of ConnectionPool, so renaming that
        // field makes every test fail with NoSuchFieldException.
        Field field = ConnectionPool.class.getDeclaredField("connection");
        field.setAccessible(true);
        Connection connection = (Connection) field.get(null);
        if (connection != null) {
            connection.close();
            // Cleared after closing so the field no longer points at a closed connection.
            field.set(null, null);
        }
    }
}
