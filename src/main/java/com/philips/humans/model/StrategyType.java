package com.philips.humans.model;

/**
 * Data masking strategy type.
 */
public enum StrategyType {

    /**
     * Values replaced with nulls.
     */
    NULLING,
    
    /**
     * Values replaced with substitute values.
     */
	SUBSTITUTION,

    /**
     * Customizable masking strategy.
     */
	CUSTOM,
    
    /**
     * Values shuffled across the input, processed in bulk.
     */
	SHUFFLE,
    
    /**
     * Values masked.
     */
	MASKING
}
