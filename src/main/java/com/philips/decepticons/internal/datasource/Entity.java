package com.philips.decepticons.internal.datasource;

import java.util.Map;

/**
 * Entity is similar to JDBC ResultSet, but comes unlocked.
 */
public interface Entity {

	/**
	 * @return entity's id
	 */
	Object getID();

	/**
	 * @return entity's value.
	 */
	<T> T getValue(String key);

	/**
	 * @param keys of entity
	 * @return values array corresponding to the key
	 */
	Object[] getValues(String... keys);

	/**
	 * @return all collected values map
	 */
	Map<String, Object> getValues();

	/**
	 * Set's the value to entity's field by key.
	 */
	void setValue(String key, Object value);

}
