/*
 * Column data types, with a lookup from type names given as text.
 */
package com.philips.decepticons.internal.database.model;

import com.philips.humans.utils.HumansUtil;

public enum ColumnType {
    BLOB,
    CHAR,
    CLOB,
    DATE,
    FLOAT,
    LONG,
    LONG_RAW,
    NCLOB,
    NUMBER,
    NVARCHAR2,
    RAW,
    ROWID,
    TIMESTAMP,
    VARCHAR2,
    XMLTYPE;

    /**
     * Null gives null; a name matches ignoring case, directly or after HumansUtil.safeReplaceAll
     * swaps spaces for underscores, so "long raw" finds LONG_RAW; no match throws
     * IllegalArgumentException with no message.
     */
    public static ColumnType byName(final String name) {
        if (name == null) {
            return null;
        }

        for (final ColumnType columnType : values()) {
            if (columnType.name().equalsIgnoreCase(name)) {
                return columnType;
            } else if (HumansUtil.safeReplaceAll(name, " ", "_").equalsIgnoreCase(columnType.name())) {
                return columnType;
            }
        }
        throw new IllegalArgumentException();
    }


}
