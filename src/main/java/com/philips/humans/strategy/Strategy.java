package com.philips.humans.strategy;

import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;

import java.util.Map;

/**
 * Interface describing a strategy that can be used to fill up a column.
 */
public interface Strategy {
    /**
     * Setup the strategy.
     *
     * @param cfg The configuration info for the specific strategy.
     * @throws StrategyInvalidConfigException If there is something wrong with the configuration of the strategy.
     */
    void setup(AttributeInfo cfg) throws StrategyInvalidConfigException;

    /**
     * Modify the value according to the specific logic of the strategy.
     *
     * @param currentValue The original value read from the database. If the column is empty then this value can be null.
     * @return The modified value.
     */
    default <T> T process(T currentValue, Map<String, Object> additionalValues) {
        // Strategies that do not override this reject calls that pass additional values; only the
        // single-argument process must be provided by every implementation.
        throw new UnsupportedOperationException("Operation not permitted by default");
    }

    /**
     * Modify the value according to the specific logic of the strategy.
     *
     * @param value The original value read from the database. If the column is empty then this value can be null.
     * @return The modified value.
     */
    <T> T process(T value);

    /**
     * Not every strategy can build bulk statements, so callers may use this only on strategies
     * that override it.
     */
    default String createBulkStatement(Map<String, Object> params, int targetBlockSize){
        throw new UnsupportedOperationException("Operation not permitted by default");
    }

    /**
     * This method will be called before the end of the insertion to clean-up any resources that need to be cleaned up.
     */
    void tearDown();
}
