/*
 * Keeps one static JDBC connection for the whole program, opened lazily from the "jdbc", "user"
 * and "password" properties. Once it is open, getConnection(Properties) returns it and ignores new
 * properties; the no-argument getConnection returns null until then.
 */
package com.philips.decepticons.internal.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class ConnectionPool {

    private static Connection connection;

    private ConnectionPool() {
    }

    public static Connection getConnection(Properties properties) throws SQLException {
        if (connection != null) {
            return connection;
        }
        Properties prop = new Properties();
        prop.setProperty("user", properties.getProperty("user"));
        prop.setProperty("password", properties.getProperty("password"));
        connection = DriverManager.
                getConnection(properties.getProperty("jdbc"), prop);
        return connection;
    }

    public static Connection getConnection() {
        return connection;
    }
}
