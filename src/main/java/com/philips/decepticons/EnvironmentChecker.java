/*
 * Queries the database for active sessions and decides whether the run may go on. check runs
 * ActiveConnectionsQuery; when sessions exist and showing is enabled, non-Oracle-instance sessions
 * are logged at error level and Oracle-instance ones at warn level, as text tables grouped by
 * session status and server type. Each table is built in three steps: createTableActiveConnections
 * fills a header plus one row per session, calculateColumnsLength finds each column's widest cell,
 * and createRow pads every cell to that width. When applying, a reported client session, or any
 * session without force, aborts with IllegalStateException.
 */
package com.philips.decepticons;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.ActiveConnectionsQuery;
import com.philips.decepticons.internal.database.model.ActiveConnection;
import com.philips.decepticons.internal.database.model.ServerType;
import com.philips.decepticons.internal.database.model.SessionStatus;
import com.philips.decepticons.utils.ExecutionException;
import com.philips.decepticons.utils.LogHelper;
import com.philips.decepticons.utils.RuntimeExecutionException;
import com.philips.humans.utils.Messages;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentChecker.class);

	/**
	 * Only isShowConnections, isApply and isForce are read from it.
	 */
	private final Configuration configuration;

	public EnvironmentChecker(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * With zero sessions nothing is logged and nothing is thrown. SQL and execution failures are
	 * logged and rethrown as RuntimeExecutionException, while the IllegalStateException from the
	 * apply check is not caught here and propagates unchanged.
	 */
	public void check() {
		LOGGER.info(Messages.getMessage("load.checkEnvironment.start"));
		try {
			ActiveConnectionsQuery activeConnectionsQuery = new ActiveConnectionsQuery();
			activeConnectionsQuery.execute();
			if (activeConnectionsQuery.getConnectionCount() > 0) {
				if (configuration.isShowConnections()) {
					logClientConnections(activeConnectionsQuery.getActiveConnections().stream()
							.filter(connection -> !connection.isOracleInstance())
							.collect(Collectors.toList()));
					logOracleConnections(activeConnectionsQuery.getActiveConnections().stream()
							.filter(ActiveConnection::isOracleInstance)
							.collect(Collectors.toList()));
				}

				// With sessions present and apply on, client sessions always block. Otherwise
				// force decides, so force on with no client sessions lets the run continue.
				if (configuration.isApply() && (activeConnectionsQuery.hasClientConnections() || !configuration.isForce())) {
					throw new IllegalStateException(Messages.getMessage("load.checkEnvironment.activeConnections"));
				}
			}
		} catch (SQLException | ExecutionException e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeExecutionException(e);
		}
		LOGGER.info(Messages.getMessage("load.checkEnvironment.end"));
	}

	private void logClientConnections(List<ActiveConnection> activeConnections) {
		if (activeConnections.isEmpty()) {
			return;
		}

		LOGGER.error(Messages.getMessage("activeConnections.client.title"));

		StringBuilder log = new StringBuilder();
		// Every status and server pair is tried in enum order. A session whose status or server is
		// null matches no pair and is not printed.
		for (SessionStatus status: SessionStatus.values()) {
			for (ServerType type: ServerType.values()) {
				List<ActiveConnection> connections = activeConnections.stream()
						.filter(e -> status.equals(e.getStatus()) && type.equals(e.getServer()))
						.collect(Collectors.toList());

				if (!connections.isEmpty()) {
					// The builder is reused, so it is cleared to keep each group in its own log
					// entry.
					log.setLength(0);
					log.append(Messages.getMessageFmt("activeConnections.server.title", status.toString(), type.toString()));
					String[][] table = createTableActiveConnections(connections);
					int[] lengths = calculateColumnsLength(table);
					for (String[] row: table) {
						log.append("\n  ").append(createRow(row, lengths));
					}
					LOGGER.error(log.toString());
				}
			}
		}
	}

	/**
	 * Mirrors logClientConnections step for step, but logs at warn rather than error level.
	 */
	private void logOracleConnections(List<ActiveConnection> activeConnections) {
		if (activeConnections.isEmpty()) {
			return;
		}

		LOGGER.warn(Messages.getMessage("activeConnections.oracleInstance.title"));

		StringBuilder log = new StringBuilder();
		for (SessionStatus status: SessionStatus.values()) {
			for (ServerType type: ServerType.values()) {
				List<ActiveConnection> connections = activeConnections.stream()
						.filter(e -> status.equals(e.getStatus()) && type.equals(e.getServer()))
						.collect(Collectors.toList());

				if (!connections.isEmpty()) {
					log.setLength(0);
					log.append(Messages.getMessageFmt("activeConnections.server.title", status.toString(), type.toString()));
					String[][] table = createTableActiveConnections(connections);
					int[] lengths = calculateColumnsLength(table);
					for (String[] row: table) {
						log.append("\n  ").append(createRow(row, lengths));
					}
					LOGGER.warn(log.toString());
				}
			}
		}
	}

	private String[][] createTableActiveConnections(List<ActiveConnection> connections) {
		// The pattern comes from the message bundle and is applied in the default locale.
		SimpleDateFormat logonFormat = new SimpleDateFormat(Messages.getMessage("activeConnections.table.header.logonTime.format"), Locale.getDefault());

		// Must match the nine header cells and the nine cells filled per row below.
		int totalColumns = 9;

		// Row 0 holds the header, so there is one row more than there are sessions; for example, 3
		// sessions give 4 rows.
		String[][] result = new String[connections.size() + 1][totalColumns];

		result[0] = new String[] {
				Messages.getMessage("activeConnections.table.header.username"),
				Messages.getMessage("activeConnections.table.header.command"),
				Messages.getMessage("activeConnections.table.header.schema"),
				Messages.getMessage("activeConnections.table.header.osUser"),
				Messages.getMessage("activeConnections.table.header.process"),
				Messages.getMessage("activeConnections.table.header.machine"),
				Messages.getMessage("activeConnections.table.header.port"),
				Messages.getMessage("activeConnections.table.header.program"),
				Messages.getMessage("activeConnections.table.header.logonTime")
		};

		for (int i = 1; i <= connections.size(); i++) {
			int column = 0;
			ActiveConnection connection = connections.get(i - 1);
			// A null username is shown as empty text; the other getters are used as returned.
			result[i][column++] = connection.getUsername() == null ? "" : connection.getUsername();
			result[i][column++] = connection.getCommand().getCommand();
			result[i][column++] = connection.getSchemaName();
			result[i][column++] = connection.getOsUser();
			// Marks the session that is running this check with a leading "* ".
			result[i][column++] = (connection.isCurrentSession() ? "* ": "") + connection.getProcess();
			result[i][column++] = connection.getMachine();
			result[i][column++] = String.valueOf(connection.getPort());
			result[i][column++] = connection.getProgram();
			// column is already 8 here, so the last cell needs no post-increment.
			result[i][column] = logonFormat.format(connection.getLogonTime());
		}

		return result;
	}

	private int[] calculateColumnsLength(String[][] tableData) {
		// The width array is sized from the header row, since every row has the same nine columns.
		// Null cells are skipped, so they never widen a column.
		int[] lengths = new int[tableData[0].length];

		for(String[] row: tableData) {
			for(int i = 0; i < lengths.length; i++) {
				if (row[i] != null && row[i].length() > lengths[i]) {
					lengths[i] = row[i].length();
				}
			}
		}
		return lengths;
	}

	/**
	 * Example: with width 8 and the cell "SCOTT", three spaces are added, giving "| SCOTT    | "
	 * for a one-cell row; the trailing separator closes every row.
	 */
	private String createRow(String[] data, int[] lengths) {
		StringBuilder buffer = new StringBuilder("| ");
		for(int i = 0; i < data.length; i++) {
			buffer.append(data[i]);

			if (data[i] != null && data[i].length() < lengths[i]) {
				buffer.append(LogHelper.repeat(" ", lengths[i] - data[i].length()));
			}
			buffer.append(" | ");
		}
		return buffer.toString();
	}
}
