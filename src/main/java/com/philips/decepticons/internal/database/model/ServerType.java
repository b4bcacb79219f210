/*
 * Enumerates four server kinds: dedicated, shared, pseudo, or none.
 */
package com.philips.decepticons.internal.database.model;

public enum ServerType {
    DEDICATED,
    SHARED,
    PSEUDO,
    NONE
}
