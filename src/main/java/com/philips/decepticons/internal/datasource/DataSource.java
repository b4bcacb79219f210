package com.philips.decepticons.internal.datasource;

import com.philips.decepticons.internal.database.model.Table;
import com.philips.humans.model.OperationType;

/**
 * Hands out cursors over tables and tracks them until released; applyUpdates writes back the
 * records those cursors loaded.
 */
public interface DataSource {

	/**
	 * Entry point for single entity's records to apply change - either load or delete.
	 * @param operationType load or remove.
	 */
	void applyUpdates(OperationType operationType);

	/**
	 * Execution of ready sql
	 * @param sqlOperation sql statement to execute
	 */
	void applyUpdatesBulk(String sqlOperation);

	/**
	 * Get's a cursor over entity's records.
	 * @param table full table definition with columns
	 * @param operationType type of operation for fields compilation
	 * @return cursor over entity's records
	 */
	Cursor getCursor(Table table, OperationType operationType);

	/**
	 * Release provided cursor.
	 * @param cursor obtained by {@link #getCursor(Table, OperationType)}
	 */
	void releaseCursor(Cursor cursor);

	/**
	 * Compute records in a specific table. e.g. "select count(1) from table_name"
	 * @param table table to count records in
	 * @return number of records in the table
	 */
	int fetchRecordCount(Table table);

}
