/*
 * Holds what the validators compare for one database column: type, optional length, precision and
 * scale, and nullability. Identity rests on the name alone, compared without regard to case.
 * equals, hashCode and compareTo therefore agree, and a sorted or hashed collection keeps one
 * entry per name whatever its case.
 */
package com.philips.decepticons.validation;

import com.philips.decepticons.internal.database.model.ColumnType;

/**
 * Database column as the validators see it. Length, precision and scale stay null when the
 * database gives none. Ordered by name, ignoring case.
 */
public class ColumnInfo implements Comparable<ColumnInfo> {
	private final String name;
	private ColumnType columnType;
	private Integer length;
	private Integer precision;
	private Integer scale;
	private boolean nullable;

	public ColumnInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ColumnType getColumnType() {
		return columnType;
	}

	public void setColumnType(ColumnType columnType) {
		this.columnType = columnType;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the names count, so "Id" of type NUMBER and "ID" of type VARCHAR2 are equal.
		return obj instanceof ColumnInfo && compareTo((ColumnInfo) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Upper-casing keeps the hash in step with the case-blind equals, so "id" and "ID" fall
		// into the same bucket.
		return name == null ? 0 : name.toUpperCase().hashCode();
	}

	@Override
	public int compareTo(ColumnInfo o) {
		return name.compareToIgnoreCase(o.getName());
	}
}
