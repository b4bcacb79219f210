/*
 * Holds a named constraint of one table and the set of its column names, filled one column at a
 * time through addColumn.
 */
package com.philips.decepticons.validation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Table constraint with the names of its columns.
 *
 */
public class Constraint {

	private final String name;
	private final String tableName;
	private final Set<String> columns;

	public Constraint(String name, String tableName) {
		super();
		this.name = name;
		this.tableName = tableName;
		// A HashSet drops duplicate names and keeps no order; getColumns exposes it only as a
		// read-only view.
		this.columns = new HashSet<>();
	}

	public String getName() {
		return name;
	}

	public Set<String> getColumns() {
		return Collections.unmodifiableSet(columns);
	}

	public String getTableName() {
		return tableName;
	}

	public boolean hasColumn(String columnName) {
		return columns.contains(columnName);
	}

	public void addColumn(String columnName) {
		this.columns.add(columnName);
	}

}
