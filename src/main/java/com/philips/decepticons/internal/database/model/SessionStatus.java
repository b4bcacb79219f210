package com.philips.decepticons.internal.database.model;

/**
 * These are status names only, with no codes. Each constant's meaning is in its own comment.
 */
public enum SessionStatus {
    /** The session is currently executing a SQL statement. */
    ACTIVE,

    /** The session is not currently executing a SQL statement. */
    INACTIVE,

    /** This session has been marked to be terminated. */
    KILLED,

    /** The session status is cached. */
    CACHED,

    /** This session has been terminated. */
    SNIPED
}
