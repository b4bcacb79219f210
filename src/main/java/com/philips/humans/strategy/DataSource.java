package com.philips.humans.strategy;

/**
 * The base interface for database data streams.
 *
 * @param <T> Type of the value that this value returns.
 */
public interface DataSource<T> {

    /**
     * Get the next value from the data stream.
     *
     * @return The next value to insert in the corresponding column.
     */
    T getValue();

    /**
     * This method will be called before the end of the insertion to clean-up any resources that need to be cleaned up.
     */
    void release();
}
