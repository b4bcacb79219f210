/*
 * Replaces every attribute value with null. process ignores its argument, and setup and the
 * accessor pair only store and expose the attribute configuration, which process never reads.
 */
package com.philips.humans.algorithm;

import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.NullingAttributeStrategy;
import com.philips.humans.strategy.Strategy;

/**
 * Nulling algorithm implementation
 * <br>
 *
 */
public class Nulling implements Strategy {

    private AttributeInfo<NullingAttributeStrategy> attributeInfo;

    @Override
    public void setup(AttributeInfo attributeInfo) {
        this.attributeInfo = attributeInfo;
    }

    @Override
    public void tearDown() {
    }
    
    @Override
    public <T> T process(T atrValue) {
        // Null is returned even for a non-null input, and no setting such as ignoreNulls is
        // consulted.
        return null;
    }

    public AttributeInfo<NullingAttributeStrategy> getAttributeInfo() {
        return attributeInfo;
    }

    public void setAttributeInfo(AttributeInfo<NullingAttributeStrategy> attributeInfo) {
        this.attributeInfo = attributeInfo;
    }

}
