/*
 * Serializable holder for a column's properties; its one field, length, is an Integer that stays
 * null until setLength is called.
 */
package com.philips.humans.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
    justification = "fields are intended only for use during runtime validation (valid) so, such fields must not be serialized")
public class ColumnProperties implements Serializable{

	private Integer length;

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}
	
}
