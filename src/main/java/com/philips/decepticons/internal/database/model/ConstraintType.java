/*
 * Constraint kinds, each paired with the one-letter code that fromString matches.
 */
package com.philips.decepticons.internal.database.model;

public enum ConstraintType {
    PRIMARY_KEY("P"),
    FOREIGN_KEY("R"),
    UNIQUE_KEY("U");

    private final String key;

    ConstraintType(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matches ignoring case, so "p" gives PRIMARY_KEY; unknown or null keys give null rather than
     * an exception.
     */
    public static ConstraintType fromString(final String key) {
        for (final ConstraintType constraintType : ConstraintType.values()) {
            if (constraintType.getKey().equalsIgnoreCase(key)) {
                return constraintType;
            }
        }
        return null;
    }
}
