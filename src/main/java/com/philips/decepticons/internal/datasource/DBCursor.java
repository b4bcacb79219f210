/*
 * Wraps a JDBC ResultSet over one table and turns each row into a Record keyed by column name,
 * with the ROWID value as the record's id. Every record returned by next is also kept in an
 * internal list, which the owning data source reads through getLoadRecords to write the rows back
 * and then empties with release. Closing closes the result set, then each registered closeable,
 * and finally asks the owner to drop this cursor. The record count is only stored here; its value
 * comes from whoever calls setRecordCount.
 */
package com.philips.decepticons.internal.datasource;

import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.decepticons.utils.RuntimeExecutionException;
import com.philips.humans.model.OperationType;
import com.philips.humans.utils.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class required to iterate over ResultSet of a database table.
 * Registers data processed in a separate bag.
 */
public class DBCursor implements Cursor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBCursor.class);

	private final ResultSet resultSet;
	/**
	 * Resources closed after the result set in close(), in registration order; a failure on one is
	 * logged and the rest are still closed.
	 */
	private final Collection<AutoCloseable> closeables = new ArrayList<>();
    /**
     * Every row read since the last release; it grows with each call to next until release clears
     * it.
     */
    private final List<Record> records;
    private final Table table;
    private DataSource owner;
    private int recordCount;

    protected DBCursor(Table table, ResultSet resultSet) {
        this.resultSet = resultSet;
        this.table = table;
        records = new ArrayList<>(1000);
    }

    @Override
    public void setOwner(DataSource owner) {
        this.owner = owner;
    }

	/**
	 * Returns this so registration can be chained onto construction, as DBDataSource does with the
	 * statement that produced the result set.
	 */
	public DBCursor registerCloseable(AutoCloseable closeable) {
		closeables.add(closeable);
		return this;
	}

	@Override
	public Record next() {
		// These three are declared outside the try so the runtime-error message can name the row
		// id, column name and loop index being read when the failure happened.
		String lastKey = null;
		Object lastId = null;
		Integer lastColumnIndex = null;
		try {
			if (resultSet.next()) {
				table.incrementRecordProcessed();
				// The select must include a ROWID column; DBDataSource puts it first.
				Object id = resultSet.getObject("ROWID");
				Map<String, Object> map = new HashMap<>();
				// The count includes ROWID, so a select of ROWID, A, B gives 3 and the loop reads
				// JDBC columns 2 and 3.
				int count = resultSet.getMetaData().getColumnCount();
				lastId = id;
				// the first column is ROWID, so values are read from the second column on.
				for (int i = 1; i < count; i++) {
					lastColumnIndex = i;
					lastKey = resultSet.getMetaData().getColumnName(i + 1);
					int type = resultSet.getMetaData().getColumnType(i + 1);
					Object value = resultSet.getObject(i + 1);
					// CLOB values are read again as a String, so the record holds the text instead
					// of the driver's Clob object.
					if (type == Types.CLOB) value = resultSet.getString(i + 1);
					// Columns with the same name overwrite one another in the map.
					map.put(lastKey, value);
				}
				Record currentRecord = new Record(id, map);
                records.add(currentRecord);
                return currentRecord;
			}
		} catch (SQLException e) {
			// A read error is logged and passed on, so it is not taken for running out of rows.
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeExecutionException(e);
		} catch (RuntimeException e) {
			// Other runtime failures are wrapped with a message naming the table, row id, column
			// name and loop index; a missing id is shown as "null" and a missing index as empty.
			throw new RuntimeExecutionException(String.format(Messages.getMessage("process.error.runtimeError.table"), table.getName(),
					lastId == null ? "null" : lastId.toString(), lastKey, lastColumnIndex == null ? "" : lastColumnIndex.toString(),
					e.getMessage()), e);
		}
		// Null signals that the result set has no more rows.
		return null;
	}

	@Override
    public String getEntityName() {
        // Schema-qualified name, for example "HR.EMP", which DBDataSource puts straight into its
        // update SQL.
        return table.getSchema() + "." + table.getName();
    }

	@Override
	public List<String> getFields(OperationType operationType) {
        return table.getColumns(operationType).stream().map(Column::getName).collect(Collectors.toList());
	}

	/**
	 * Closes cursor releasing all dependent resources.
	 */
	@Override
	public void close() {
		try {
			resultSet.close();
		} catch (SQLException e) {
			// Logged rather than thrown, so the registered closeables are still closed.
			LOGGER.error(e.getMessage(), e);
		}
		if (!closeables.isEmpty()) {
			for (AutoCloseable autoCloseable : closeables) {
				try {
					autoCloseable.close();
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
        // Removes this cursor from the owner's list, so the owner's applyUpdates no longer visits
        // it.
        if (owner != null) owner.releaseCursor(this);
	}

	/**
	 * Utility method that returns an unmodifiable view of loaded records.
	 * @return list of all loaded records
	 */
	@Override
	public List<Record> getLoadRecords() {
		// A view, not a copy: after release the same list object reads as empty.
		return Collections.unmodifiableList(records);
	}

	@Override
	public void release() {
		records.clear();
	}

	@Override
	public String toString() {
		return "DBCursor [getEntityName()=" + getEntityName() + "]";
	}

    @Override
    public int getRecordCount() {
        // Zero until setRecordCount is called.
        return recordCount;
    }

    @Override
    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

}
