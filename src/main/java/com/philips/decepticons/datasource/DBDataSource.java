/*
 * Reads all rows of one table as a list, ordered by rowid, for the DataSource contract. The
 * constructor builds one fixed select; each getValue call runs it on the shared connection from
 * ConnectionPool and turns each row into a single value or an array of values. The pool must
 * already hold an open connection.
 */
package com.philips.decepticons.datasource;

import com.philips.decepticons.internal.database.ConnectionPool;
import com.philips.humans.strategy.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBDataSource<T> implements DataSource<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBDataSource.class);
    /**
     * Rows fetched per driver round trip while getValue walks the result set.
     */
    private static final int FETCH_SIZE = 1000;

    private final String schema;
    private final String table;
    private final Set<String> attributes;
    private final String query;

    public DBDataSource(String schema, String table, Set<String> attributes) {
        this.schema = schema;
        this.table = table;
        this.attributes = attributes;
        query = init();
    }

    /**
     * Column 1 is always rowid, and the attributes follow in the set's iteration order. For
     * example, schema S, table T and attributes {a, b} give "select rowid , a, b from S.T order by
     * rowid".
     */
    private String init() {
        StringBuilder builder = new StringBuilder(100);
        builder.append("select rowid ");
        for (String column : attributes) {
            builder.append(", ").append(column);
        }
        builder.append(" from ").append(schema).append('.').append(table)
                .append(" order by rowid");
        return builder.toString();
    }


    private PreparedStatement preparedStatement() throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = ConnectionPool.getConnection().prepareStatement(query);
            preparedStatement.setFetchSize(FETCH_SIZE);
        } catch (SQLException e) {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            throw e;
        }
        return preparedStatement;
    }

    /**
     * Returns a List of getValues results, unchecked-cast to T; any SQLException is logged with
     * the query text and gives null.
     */
    @Override
    public T getValue() {
        try (PreparedStatement preparedStatement = preparedStatement();
             ResultSet resultSet = preparedStatement.executeQuery()) {
            List<Object> values = new ArrayList<>();
            while (resultSet.next()) {
                values.add(getValues(resultSet));
            }
            return (T) values;
        } catch (SQLException e) {
            LOGGER.error(query, e);
        }
        return null;
    }

    private boolean isMultiFields() {
        return attributes.size() > 1;
    }

    /**
     * Skips column 1 (rowid). One attribute gives the bare value of column 2; two or more give an
     * Object[] of columns 2..n+1 in query order.
     */
    private Object getValues(ResultSet resultSet) throws SQLException {
        if (isMultiFields()) {
            Object[] values = new Object[attributes.size()];
            for (int i = 0; i < attributes.size(); i++) {
                values[i] = resultSet.getObject(i + 2);
            }
            return values;
        }
        return resultSet.getObject(2);
    }

    @Override
    public void release() {
        //do nothing
    }
}
