/*
 * Stand-in for the Oracle database (not part of the product): a JDBC driver for URLs
 * "jdbc:oraclestub:<H2 database path>" that hands the data work to H2 in its Oracle mode and does
 * the Oracle-only parts itself (see StubConnection and OracleCommands).
 */
package oraclestub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStubDriver implements Driver {

    public static final String PREFIX = "jdbc:oraclestub:";

    static {
        // A second process reaches the database through H2's automatic server, on loopback only.
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
        try {
            DriverManager.registerDriver(new OracleStubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String path = url.substring(PREFIX.length());
        Properties h2Info = new Properties();
        h2Info.setProperty("user", info.getProperty("user", ""));
        h2Info.setProperty("password", info.getProperty("password", ""));
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + path + ";MODE=Oracle"
                + (path.startsWith("mem:") ? "" : ";AUTO_SERVER=TRUE"), h2Info);
        try {
            install(h2, info);
        } catch (SQLException | RuntimeException e) {
            h2.close();
            throw e;
        }
        return (Connection) Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new StubConnection(h2));
    }

    /**
     * Installs the dictionary views, makes the user's schema the session's default one, as in
     * Oracle, and records what the session says of itself.
     */
    private static void install(Connection h2, Properties info) throws SQLException {
        String script;
        try (InputStream in = OracleStubDriver.class.getResourceAsStream("dictionary.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        try (Statement statement = h2.createStatement()) {
            for (String sql : script.replace("${HOST}", host).split(";\\s*(\\n|$)")) {
                if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
            String user = h2.getMetaData().getUserName();
            if (h2.getMetaData().getSchemas(null, user).next()) {
                statement.execute("SET SCHEMA \"" + user + '"');
            }
            statement.execute("SET SCHEMA_SEARCH_PATH \"" + h2.getSchema() + "\", SYS");
        }
        try (PreparedStatement session = h2.prepareStatement(
                "MERGE INTO SYS.STUB_SESSIONS KEY(SESSION_ID) SELECT SESSION_ID, SESSION_START, ?, ?, ?, ?"
                + " FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
            session.setString(1, info.getProperty("v$session.osuser", System.getProperty("user.name")));
            session.setString(2, info.getProperty("v$session.process",
                    String.valueOf(ManagementFactory.getRuntimeMXBean().getPid())));
            session.setString(3, info.getProperty("v$session.machine"));
            session.setString(4, info.getProperty("v$session.program"));
            session.executeUpdate();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // This stub returns an empty array for every URL, so a tool asking which properties it can
        // set learns of none, although connect still reads user, password and the
        // v$session.osuser, process, machine and program entries from the given properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // The version is fixed at 1.0 in this stub, unlike an Oracle driver, which reports its own
        // release numbers.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
