/*
 * Holds one table row as a column-name-to-value map plus an id, which DBCursor fills with the
 * ROWID value. The constructor stores the given map without copying, so setValue, getValues() and
 * the caller share one map. getValue casts without checking, so a wrong type fails only where the
 * caller uses the result.
 */
package com.philips.decepticons.internal.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity implementation is similar to JDBC ResultSet, but comes unlocked.
 */
public class Record implements Entity {

	private final Map<String, Object> values;
	private final Object id;

    public Record(Object id, Map<String, Object> values) {
        this.id = id;
        this.values = values;
    }

	@Override
	public Object getID() {
		return id;
	}

	@Override
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(String key) {
		// A missing key gives null; a mismatched type throws ClassCastException at the caller's
		// assignment.
		return (T) values.get(key);
	}

	@Override
	public Object[] getValues(String... keys) {
        Object[] result = new Object[keys.length];
        // Results follow the order of keys, with null for any absent key.
        for (int i = 0; i < keys.length; i++) result[i] = values.get(keys[i]);
		return result;
	}

	@Override
	public Map<String, Object> getValues() {
		return values;
	}

	/**
	 * Collects values of the given fields.
	 *
	 * @param fields of entity
	 * @return values of key/value pair
	 */
	public Map<String, Object> getExtraValues(List<String> fields) {
		Map<String, Object> map = new HashMap<>();
		for (String key : fields) {
			// A key absent from the record still gets an entry, mapped to null.
			map.put(key, values.get(key));
		}
		return map;
	}

	@Override
	public String toString() {
		return "Record [id=" + id + ", values=" + values + "]";
	}

}
