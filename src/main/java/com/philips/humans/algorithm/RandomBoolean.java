/*
 * Replaces each value with one of two configured values, picked with equal odds. setup stores the
 * attribute configuration and creates the random source, so it has to run before process, which
 * reads both. A null input comes back as null only when the strategy ignores nulls; otherwise it
 * is replaced like any other value.
 */
package com.philips.humans.algorithm;

import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.RandomBooleanSubstitutionAttributeStrategy;
import com.philips.humans.strategy.Strategy;

import java.util.Random;

/**
 * Random substitution of boolean values
 * <br>
 *
 */
public class RandomBoolean<T> implements Strategy {

    private AttributeInfo<RandomBooleanSubstitutionAttributeStrategy<T>> attributeInfo;
    private Random random;

    @Override
    public void setup(AttributeInfo attributeInfo) throws StrategyInvalidConfigException {
        this.attributeInfo = attributeInfo;
        this.random = new Random();
    }

    @Override
    public void tearDown() {
    }

    @Override
    public <T> T process(T atrValue) {

        if (this.getAttributeInfo().getStrategy().isIgnoreNulls() && atrValue == null) {
            return null;
        }

        T trueValue = (T) this.getAttributeInfo().getStrategy().getTrueValue();
        T falseValue = (T) this.getAttributeInfo().getStrategy().getFalseValue();

        // nextInt(2) yields 0 or 1, so 1 selects the true value and 0 the false value, each about
        // half the time.
        return this.getRandom().nextInt(2) == 1 ? trueValue : falseValue;
    }

    public AttributeInfo<RandomBooleanSubstitutionAttributeStrategy<T>> getAttributeInfo() {
        return attributeInfo;
    }

    public Random getRandom() {
        return random;
    }

}
