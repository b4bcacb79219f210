package com.philips.humans.model;

/**
 * Masking strategy to replace values for nulls.
 */
public class NullingAttributeStrategy extends AttributeStrategy {

    /**
     * Nulling takes no parameters and works one row at a time.
     */
    public NullingAttributeStrategy() {
        super(StrategyType.NULLING, OperationType.ROW);
    }

}
