/*
 * Lists the user sessions of an Oracle database from gv$session and sets apart the session that
 * ran the query. execute must run first: it queries once and caches the list, and sort,
 * getActiveConnections, getConnectionCount and hasClientConnections throw ExecutionException until
 * it has. Each row becomes an ActiveConnection whose Oracle-instance flag tells whether its
 * machine is the host of a database instance.
 */
package com.philips.decepticons.internal.database;

import com.philips.decepticons.internal.database.model.ActiveConnection;
import com.philips.decepticons.internal.database.model.OracleCommand;
import com.philips.decepticons.internal.database.model.ServerType;
import com.philips.decepticons.internal.database.model.SessionStatus;
import com.philips.decepticons.utils.ExecutionException;
import com.philips.humans.utils.Messages;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ActiveConnectionsQuery {

    /**
     * The numbered comments give each column's 1-based position, matching the COLUMN_ constants.
     * instance_found is non-null only when the session's machine equals an instance host name, and
     * current_session is 1 for the session whose audsid matches this connection's session id.
     */
    private static final String SQL_CURRENT_CONNECTIONS =
            "select " + "username, " + //1
                    "command, " + //2
                    "status, " + //3
                    "server, " + //4
                    "schemaname, " + //5
                    "osuser, " + //6
                    "process, " + //7
                    "machine, " + //8
                    "port, " + //9
                    "program, " + //10
                    " (select gv$instance.host_name from gv$instance where gv$instance.host_name = gv$session.machine) "
                    + //11
                    "as instance_found, " +
                    "logon_time, " + //12
                    " case when USERENV('sessionid') = audsid then 1 else 0 end as current_session " + //13
                    " from gv$session where type = 'USER'"
            ;

    private static final int COLUMN_USERNAME = 1;
    private static final int COLUMN_COMMAND = 2;
    private static final int COLUMN_STATUS = 3;
    private static final int COLUMN_SERVER = 4;
    private static final int COLUMN_SCHEMANAME = 5;
    private static final int COLUMN_OSUSER = 6;
    private static final int COLUMN_PROCESS = 7;
    private static final int COLUMN_MACHINE = 8;
    private static final int COLUMN_PORT = 9;
    private static final int COLUMN_PROGRAM = 10;
    private static final int COLUMN_INSTANCE_FOUND = 11;
    private static final int COLUMN_LOGON_TIME = 12;
    private static final int COLUMN_CURRENT_SESSION = 13;

    /**
     * Null until execute succeeds; checkQueryExecuted uses it as the executed flag.
     */
    private List<ActiveConnection> activeConnections;
    /**
     * The row flagged as this connection's own session; null until execute finds it.
     */
    private ActiveConnection currentSession;

    /**
     * Runs the query only on the first call; later calls keep the cached list and do not refresh
     * it. If the query throws, the list stays null, so a later call tries again.
     */
    public void execute() throws SQLException {
        if (activeConnections == null) {
            activeConnections = retrieveActiveConnections();
        }
    }

    /**
     * Sorts the cached list in place. Sessions whose machine is not an instance host come first
     * (false before true), then it orders by status in enum order, then by machine name, then by
     * newest logon first.
     */
    public void sort() throws ExecutionException {
        checkQueryExecuted();
        Comparator<ActiveConnection> compareByOracleInstance = Comparator.
                comparing(ActiveConnection::isOracleInstance);
        Comparator<ActiveConnection> compareByStatus = Comparator.comparing(ActiveConnection::getStatus);
        Comparator<ActiveConnection> compareByMachine = Comparator.comparing(ActiveConnection::getMachine);
        Comparator<ActiveConnection> compareByLogon = Comparator.comparing(ActiveConnection::getLogonTime);
        Comparator<ActiveConnection> comparator = compareByOracleInstance.
                thenComparing(compareByStatus).
                thenComparing(compareByMachine).
                thenComparing(compareByLogon.reversed()
                );

        activeConnections.sort(comparator);
    }

    public List<ActiveConnection> getActiveConnections() throws ExecutionException {
        checkQueryExecuted();
        return activeConnections;
    }

    public int getConnectionCount() throws ExecutionException {
        checkQueryExecuted();
        return activeConnections.size();
    }

    public boolean hasClientConnections() throws ExecutionException {
        checkQueryExecuted();
        // True when any listed session is not an instance host, and false for an empty list. The
        // current session is never in the list, so it is not counted.
        return activeConnections.stream().anyMatch(e -> !e.isOracleInstance());
    }

    private void checkQueryExecuted() throws ExecutionException {
        if (activeConnections == null) {
            throw new ExecutionException(
                    Messages.getMessage("load.checkEnvironment.activeConnectionsNotExecuted"));
        }
    }

    private List<ActiveConnection> retrieveActiveConnections() throws SQLException {
        List<ActiveConnection> connections = new ArrayList<>();
        try (PreparedStatement ps = ConnectionPool.getConnection().prepareStatement(SQL_CURRENT_CONNECTIONS)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ActiveConnection connection = retrieve(rs);
                    if (connection.isCurrentSession()) {
                        currentSession = connection;
                    } else {
                        connections.add(connection);
                    }
                }
            }
        }
        return connections;
    }

    /**
     * Maps one row by column position. A status or server string that matches no enum constant
     * makes valueOf throw IllegalArgumentException, so execute ends without a list. A null port
     * reads as 0.
     */
    private ActiveConnection retrieve(ResultSet resultSet) throws SQLException {
        ActiveConnection connection = new ActiveConnection();
        connection.setUsername(resultSet.getString(COLUMN_USERNAME));
        connection.setCommand(OracleCommand.byCode(resultSet.getInt(COLUMN_COMMAND)));
        connection.setStatus(SessionStatus.valueOf(resultSet.getString(COLUMN_STATUS)));
        connection.setServer(ServerType.valueOf(resultSet.getString(COLUMN_SERVER)));
        connection.setSchemaName(resultSet.getString(COLUMN_SCHEMANAME));
        connection.setOsUser(resultSet.getString(COLUMN_OSUSER));
        connection.setProcess(resultSet.getString(COLUMN_PROCESS));
        connection.setMachine(resultSet.getString(COLUMN_MACHINE));
        connection.setPort(resultSet.getInt(COLUMN_PORT));
        connection.setProgram(resultSet.getString(COLUMN_PROGRAM));
        connection.setOracleInstance(resultSet.getString(COLUMN_INSTANCE_FOUND) != null);
        // Read as a timestamp, since getDate may drop the time of day that the sort needs.
        Timestamp logonTime = resultSet.getTimestamp(COLUMN_LOGON_TIME);
        // Keeps the full millisecond value of the timestamp; a null logon time stays null.
        connection.setLogonTime(logonTime == null ? null : new Date(logonTime.getTime()));
        // The current_session column holds 1 or 0, which getBoolean reads as true or false.
        connection.setCurrentSession(resultSet.getBoolean(COLUMN_CURRENT_SESSION));
        return connection;
    }

    public ActiveConnection getCurrentSession() {
        return currentSession;
    }
}
