/*
 * Reads and writes table rows over connections taken from ConnectionPool. getCursor counts the
 * rows, selects ROWID plus the operation's columns ordered by ROWID, and returns a DBCursor kept
 * in this source's list; that cursor removes itself through releaseCursor when closed.
 * applyUpdates then, for each open cursor, batches one update by ROWID per loaded record through
 * QueryExecutor and clears the cursor's records. applyUpdatesBulk runs a given SQL statement as a
 * single batch. SQL failures are logged rather than thrown, with getCursor returning null and
 * fetchRecordCount returning -1.
 */
package com.philips.decepticons.internal.datasource;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.ConnectionPool;
import com.philips.decepticons.internal.database.QueryExecutor;
import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.humans.model.OperationType;
import com.philips.humans.utils.Messages;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of data source that interacts with a RDBMS using a Prepared Statements.
 */
public class DBDataSource implements DataSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(DBDataSource.class);

	/**
	 * Open cursors in creation order; each one stays here until it is closed.
	 */
	private final List<Cursor> cursors;
	private final QueryExecutor queryExecutor;
	/**
	 * Rows fetched per round trip; a "fetchSize" property overrides it, and a non-integer value
	 * makes Integer.parseInt throw from the constructor.
	 */
	private int fetchSize = 1000;

    public DBDataSource(Configuration configuration) {
        String fetch = configuration.getProperty("fetchSize");
        if (fetch != null) {
            fetchSize = Integer.parseInt(fetch);
        }
        cursors = new ArrayList<>();
        queryExecutor = new QueryExecutor(configuration);
    }

    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
	@Override
	public void applyUpdates(OperationType operationType) {
		// Visits every cursor still open, not only the latest one.
		for (Cursor cursor : cursors) {
            List<Record> records = cursor.getLoadRecords();
            StringBuilder updateQuery = new StringBuilder(100);
            updateQuery.append("update ").append(cursor.getEntityName()).append(" set ");
            // Same column list getCursor selected for this operation type; the extra columns read
            // for ROW are not written back.
            List<String> fields = cursor.getFields(operationType);
            for (String column : fields) {
                updateQuery.append(column).append("=? ,");
            }
            // With fields A and B the builder holds "update S.T set A=? ,B=? ,"; dropping the last
            // comma gives "update S.T set A=? ,B=? where ROWID=?".
            updateQuery.delete(updateQuery.length() - 1, updateQuery.length()).append("where ROWID=?");
            try (PreparedStatement stat = ConnectionPool.getConnection().prepareStatement(updateQuery.toString())) {
                for (Record record : records) {
                    List<Object> values = new ArrayList<>();
                    int i;
                    for (i = 0; i < fields.size(); i++) {
                        Object value = record.getValue(fields.get(i));
                        values.add(value);
                        // Any java.util.Date, including its java.sql subclasses, is bound as a
                        // Timestamp built from its milliseconds, so the time of day is kept.
                        if (value instanceof Date) {
                            stat.setTimestamp(i + 1, new Timestamp(((Date)value).getTime()));
                        } else {
                            stat.setObject(i + 1, value);
                        }
                    }
                    // After the loop i equals fields.size(), so the id goes to the last
                    // placeholder; with two fields that is parameter 3.
                    stat.setObject(i + 1, record.getID());
                    // The values list mirrors the bound parameters in order and is handed to
                    // QueryExecutor with the statement.
                    values.add(record.getID());
                    queryExecutor.addBatch(stat, values);
                }
                queryExecutor.executeBatch(stat, updateQuery.toString());
                // Records are cleared only after executeBatch returns without a SQLException; on
                // failure they stay loaded.
                cursor.release();
            } catch (SQLException e) {
                // Logged per cursor, so the loop goes on with the next cursor.
                LOGGER.error(cursor.toString(), e);
            }
		}
	}

	@Override
	public void releaseCursor(Cursor cursor) {
		cursors.remove(cursor);
	}

    @SuppressFBWarnings({"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", "OBL_UNSATISFIED_OBLIGATION"})
	@Override
	public Cursor getCursor(Table table, OperationType operationType) {
		// Counted by a separate query before the select, so the count can differ from the rows the
		// cursor returns if the table changes in between.
		int recordCount = fetchRecordCount(table);
		StringBuilder builder = new StringBuilder(100);
		// ROWID must come first, since DBCursor reads it by name and starts its values at the
		// second column.
		builder.append("select ROWID");
		List<Column> columnList = table.getColumns(operationType);
		for (Column column : columnList){
			builder.append(", ").append(column.getName());
		}
		// Read for the custom strategies only; applyUpdates does not write them back.
		if (operationType == OperationType.ROW) {
			for (Column column : table.getExtraColumns()) {
				builder.append(", ").append(column.getName());
			}
		}
		builder.append(" from ").append(table.getSchema()).append('.').append(table.getName()).append(" order by ROWID");
		PreparedStatement stmt = null;
		try {
			stmt = ConnectionPool.getConnection().prepareStatement(builder.toString());
			// The statement is registered so closing the cursor also closes it.
			Cursor cursor = new DBCursor(table, getResultSet(stmt, fetchSize)).registerCloseable(stmt);
			cursors.add(cursor);
			// The owner is set so that close() calls releaseCursor on this source.
			cursor.setOwner(this);
			cursor.setRecordCount(recordCount);
			return cursor;
		} catch (SQLException e) {
			LOGGER.error("Cursor: " + builder.toString(), e);
			// No cursor owns the statement yet, so it is closed here.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
					LOGGER.error("Statement for cursor: " + builder.toString(), e);
				}
			}
		}
		// Reached only after a SQLException; callers must handle null.
		return null;
	}

    @Override
    public int fetchRecordCount(Table table) {
        String sql = "SELECT count(1) FROM " + table.getSchema() + "." + table.getName();
        try (PreparedStatement ps = ConnectionPool.getConnection().prepareStatement(sql)){
            try (ResultSet rs = ps.executeQuery()) {
                // Reads the count from the first column; if no row comes back the method returns
                // 0.
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error(Messages.getMessageFmt("process.warning.dataMask.recordCount", table.getName(), e.getMessage()), e);
            // -1 tells a failed count apart from an empty table.
            return -1;
        }
        return 0;
    }

	private ResultSet getResultSet(PreparedStatement preparedStatement, int fetchSize) throws SQLException {
		ResultSet resultSet = preparedStatement.executeQuery();
		try {
			// If setting the fetch size fails, the result set is closed before rethrowing; the
			// statement is closed by getCursor's catch.
			resultSet.setFetchSize(fetchSize);
			return resultSet;
		} catch (SQLException e) {
			resultSet.close();
			throw e;
		}
	}

	@SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
	@Override
	public void applyUpdatesBulk(String bulkOperation) {
		try (PreparedStatement stat = ConnectionPool.getConnection().prepareStatement(bulkOperation)) {
			// One batch entry with no bound parameters, hence the empty values list.
			queryExecutor.addBatch(stat, Collections.emptyList());
			queryExecutor.executeBatch(stat, bulkOperation);
		} catch (SQLException e) {
			LOGGER.error(bulkOperation, e);
		}
	}

}
