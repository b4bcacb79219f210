/*
 * Runs or simulates batched writes through JDBC prepared statements, depending on
 * Configuration.isApply. In apply mode addBatch adds the statement's current parameters to its
 * batch and executeBatch sends the batch, turning any SQLException into RuntimeExecutionException.
 * Otherwise nothing reaches the database: addBatch keeps each parameter list in keptValues, and
 * executeBatch writes the query and every kept list to the log, then empties the list. The two
 * methods share keptValues, so the rows logged by one executeBatch are those added since the
 * previous one.
 */
package com.philips.decepticons.internal.database;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.utils.LogHelper;
import com.philips.decepticons.utils.RuntimeExecutionException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryExecutor.class);

    private final Configuration configuration;

    /**
     * Parameter lists held between addBatch and executeBatch when not applying; only filled and
     * drained in that mode.
     */
    private final List<List<Object>> keptValues;

    /**
     * Query text last logged on its own, so consecutive batches of the same query log the text
     * once and after that only their parameters.
     */
    private String lastCommand;

    public QueryExecutor(final Configuration configuration) {
        this.configuration = configuration;
        this.keptValues = new ArrayList<>();
    }

    public void executeBatch(final PreparedStatement statement,
                             final String query) {
        if (configuration.isApply()) {
            try {
                statement.executeBatch();
            } catch (final SQLException e) {
                // Failures are logged against the query text and passed on, so the masking of the
                // table stops.
                LOGGER.error(query, e);
                throw new RuntimeExecutionException(e);
            }
        } else {
            if (!configuration.isLogFullSQL() && !query.equals(lastCommand)) {
                LogHelper.logCommand(query);
                lastCommand = query;
            }

            for (final List<Object> list : keptValues) {
                if (configuration.isLogFullSQL()) {
                    LogHelper.logCommand(query + " params: [" + makeParamsString(list) + "]");
                } else {
                    LogHelper.logParams("[" + makeParamsString(list) + "]");
                }
            }
            keptValues.clear();
        }

    }

    /**
     * Joins values with ", "; null prints as null, Integer and Boolean bare, other numbers bare
     * only when every character is a digit, anything else quoted. Example: 7, null, 3.5, Long -2
     * and "x" give 7, null, "3.5", "-2", "x".
     */
    private String makeParamsString(final List<Object> paramsList) {
        final StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for (final Object obj : paramsList) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(", ");
            }
            if (obj == null) {
                stringBuilder.append("null");
            } else if (obj instanceof Integer || obj instanceof Boolean) {
                stringBuilder.append(obj);
            } else if (obj instanceof Number) {
                final String number = obj.toString();
                boolean isDigit = true;
                for (final char digit : number.toCharArray()) {
                    if (!Character.isDigit(digit)) {
                        isDigit = false;
                        break;
                    }
                }
                if (isDigit) {
                    stringBuilder.append(number);
                } else {
                    stringBuilder.append('"').append(number).append('"');
                }
            } else {
                stringBuilder.append('"').append(obj).append('"');
            }
        }
        return stringBuilder.toString();
    }

    public void addBatch(final PreparedStatement stat,
                         final List<Object> values) {
        if (configuration.isApply()) {
            try {
                stat.addBatch();
            } catch (final SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new RuntimeExecutionException(e);
            }
        } else {
            // The list itself is stored, so the caller must not change it before executeBatch logs
            // it.
            keptValues.add(values);
        }
    }

}
