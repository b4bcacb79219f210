/*
 * Base for masking strategies; subclasses fix the strategy kind and operation type once through
 * the package-private constructor, which limits extension to this package.
 */
package com.philips.humans.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class AttributeStrategy implements Serializable {

    /**
     * Gson stores this field under the JSON key "type".
     */
    @SerializedName(value = "type")
    private final StrategyType strategy;
    private final OperationType operationType;

    AttributeStrategy(final StrategyType strategy,
                      final OperationType operationType) {
        this.strategy = strategy;
        this.operationType = operationType;
    }

    public final StrategyType getStrategy() {
        return strategy;
    }

    public OperationType getOperationType() {
        return operationType;
    }

}
