package com.philips.decepticons.internal.database;

import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class StatementUtil {
    private StatementUtil() {
    }

    /**
     * Prepares sql on a connection from ConnectionPool and binds the parameters in order to
     * placeholders 1..n. A null list leaves every placeholder unbound. If binding fails, the
     * statement is closed before the exception is rethrown; otherwise the caller closes it.
     */
    public static PreparedStatement prepareStatement(final String sql,
                                                     final List<? extends Object> parameters) throws SQLException {
        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = ConnectionPool.getConnection().prepareStatement(sql);

            if (parameters == null) {
                return preparedStatement;
            }

            for (int i = 0; i < parameters.size(); i++) {
                final Object parameter = parameters.get(i);

                // Strings go through setString, and every other value, null included, goes through
                // setObject.
                if (parameter instanceof String) {
                    preparedStatement.setString(i + 1, (String) parameter);
                } else {
                    preparedStatement.setObject(i + 1, parameter);
                }
            }
        } catch (final SQLException e) {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            throw e;
        }

        return preparedStatement;
    }

    /**
     * Runs the command's query sized for the table count and returns column 1 of every row.
     * Placeholder 1 takes the schema and placeholders 2..n+1 take the table names in list order,
     * so two tables give three bound values.
     */
    public static List<String> executeCommand(final String schema,
                                              final List<Table> tables,
                                              final Command command) throws SQLException {
        final List<String> tableNames = tables.stream()
                .map(Table::getName)
                .collect(Collectors.toList());
        final List<String> params = new ArrayList<>();
        params.add(schema);
        params.addAll(tableNames);

        try (PreparedStatement stmt = prepareStatement(command.getQuery(tables.size()),
                params)) {

            try (ResultSet rs = stmt.executeQuery()) {
                final List<String> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(rs.getString(1));
                }

                return result;
            }
        }
    }

    /**
     * Placeholders 1 and 2 hold the schema and table name, and the columns fill 3 onward: a table
     * with columns A and B binds A to 3 and B to 4. The statement is closed if binding fails.
     */
    public static PreparedStatement prepareColumnInfoStatement(final Connection connection,
                                                               final Table table) throws SQLException {
        final PreparedStatement ps = connection.prepareStatement(Command.COLUMN_INFO
                .getQuery(table.getColumns().size()));

        // Bind the schema and table names
        try {
            bindStringParameters(ps, table.getSchema(), table.getName());

            // Bind each of the table's columns
            int index = 2;
            for (final Column column : table.getColumns()) {
                // The increment comes first so that the first column lands on index 3, not 2.
                index++;
                ps.setString(index, column.getName());
            }
        } catch (final SQLException e) {
            ps.close();
            throw e;
        }

        return ps;
    }

    /**
     * Binds the given Strings to the first N parameters of the prepared statement by index.
     *
     * @param preparedStatement A prepared statement created from connection.prepareStatement
     * @param parameterValues   The Strings to bind to the prepared statement. The order of these
     *                          objects must be the order that the parameters appear in the query.
     * @throws SQLException A SQLException if it occurs while binding parameters.
     */
    public static void bindStringParameters(final PreparedStatement preparedStatement,
                                            final String... parameterValues) throws SQLException {
        // Prepared statement parameters are 1-indexed
        for (int i = 1; i <= parameterValues.length; i++) {
            preparedStatement.setString(i, parameterValues[i - 1]);
        }
    }
}
