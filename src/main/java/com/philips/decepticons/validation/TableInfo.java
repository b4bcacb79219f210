/*
 * Holds one table's name with its columns and constraints and answers lookups by scanning those
 * sets. Column lookup ignores case, while constraint lookup compares names exactly. Calling
 * getConstraint with create set to true falls back to addConstraint, so callers can build
 * constraints lazily. Equality, hashing and ordering all treat names that differ only in case as
 * the same table.
 */
package com.philips.decepticons.validation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class TableInfo implements Comparable<TableInfo> {
	private final String name;
	private final Set<ColumnInfo> columns;
	private final Set<Constraint> constraints;

	public TableInfo(String name) {
		this.name = name;
		this.columns = new TreeSet<>();
		this.constraints = new HashSet<>();
	}

	/**
	 * Scans every column and returns null when none matches; for example "id" finds a column named
	 * "ID".
	 */
	public ColumnInfo getColumnInfo(String columnName) {
		for (final ColumnInfo columnInfo : columns) {
			if (columnInfo.getName().equalsIgnoreCase(columnName)) {
				return columnInfo;
			}
		}
		return null;
	}

	public Constraint addConstraint(String constraintName) {
		final Constraint constraint = new Constraint(constraintName, name);
		constraints.add(constraint);

		return constraint;
	}

	public Set<Constraint> getConstraints() {
		return Collections.unmodifiableSet(constraints);
	}

	/**
	 * Matching is case-sensitive; with create true a missing name is added and returned, so the
	 * result is then never null.
	 */
	public Constraint getConstraint(String constraintName, boolean create) {
		for (final Constraint constraint : constraints) {
			if (constraint.getName().equals(constraintName)) {
				return constraint;
			}
		}
		if (create) {
			return addConstraint(constraintName);
		}

		return null;
	}

	public Constraint getConstraint(String constraintName) {
		return getConstraint(constraintName, false);
	}

	public Set<ColumnInfo> getColumns() {
		return Collections.unmodifiableSet(columns);
	}

	public void addColumn(ColumnInfo columnInfo) {
		this.columns.add(columnInfo);
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TableInfo)) {
			return false;
		}
		TableInfo other = (TableInfo) obj;

		// A null name on either side makes the tables unequal, even when an instance is compared
		// with itself.
		return other.name != null && name != null && name.equalsIgnoreCase(other.name);
	}

	@Override
	public int hashCode() {
		// Upper case, so names that are equal ignoring case share a hash code.
		return name == null ? 0 : name.toUpperCase(Locale.ROOT).hashCode();
	}

	/**
	 * Null names sort after named tables; a null argument, or both names being null, yields 1.
	 */
	@Override
	public int compareTo(TableInfo o) {
		if (o == null || (o.getName() == null && name == null)) {
			return 1;
		}
		if (o.getName() == null) {
			return -1;
		}
		if (name == null) {
			return 1;
		}
		return name.compareToIgnoreCase(o.getName());
	}
}
