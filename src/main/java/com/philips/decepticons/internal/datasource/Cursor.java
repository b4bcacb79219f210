package com.philips.decepticons.internal.datasource;

import com.philips.humans.model.OperationType;

import java.util.List;

/**
 * Interface represents cursor over entity.
 */
public interface Cursor extends AutoCloseable {

	/**
	 * Sets owner data source for this cursor.
	 * @param owner owner of the cursor.
	 */
	void setOwner(DataSource owner);

	/**
	 * Iterate over next entity record.
	 * @return next entity record
	 */
	Record next();

	/**
	 * @return name of the entity - table for DBCursor.
	 */
	String getEntityName();

	/**
	 * @param action remove or load
	 * @return entity field list for requested operation.
	 */
	List<String> getFields(OperationType action);

	/**
	 * Closes cursor.
	 */
	@Override
	void close();

	/**
	 * @return loaded records list to execute an operation.
	 */
	List<Record> getLoadRecords();

	/**
	 * Release loaded records.
	 */
	void release();

	/**
	 * Getter of record count from database table.
	 * @return table's record count
	 */
	int getRecordCount();

	/**
	 * Setter of {@link #getRecordCount()} value.
	 * @param recordCount table's record count
	 */
	void setRecordCount(int recordCount);

}
