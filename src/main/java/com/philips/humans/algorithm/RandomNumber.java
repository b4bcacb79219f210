/*
 * Replaces each value with a random Double between the configured minimum and maximum, rounded to
 * a configured number of decimals. setup stores the configuration, creates the random source, and
 * rejects missing bounds, a minimum above the maximum or a negative scale, so process can rely on
 * them. A null input is returned as null only when nulls are ignored; otherwise it too gets a
 * random number.
 */
package com.philips.humans.algorithm;

import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.RandomNumberSubstitutionAttributeStrategy;
import com.philips.humans.strategy.Strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.Random;

/**
 * Random substitution of number values
 * <br>
 *
 */
public class RandomNumber implements Strategy {

    private AttributeInfo<RandomNumberSubstitutionAttributeStrategy> attributeInfo;
    private Random random;

    @Override
    public void setup(AttributeInfo attributeInfo) throws StrategyInvalidConfigException {

        this.attributeInfo = attributeInfo;
        this.random = new Random();

        verifyStrategyConfig();

    }

    @Override
    public void tearDown() {
    }
    
    @Override
    public <T> T process(T atrValue) {

        if (this.getAttributeInfo().getStrategy().isIgnoreNulls() && atrValue == null) {
            return null;
        }
        
        Double minimumValue = this.getAttributeInfo().getStrategy().getMinimumValue();
        Double maximumValue = this.getAttributeInfo().getStrategy().getMaximumValue();
        Integer scale = this.getAttributeInfo().getStrategy().getScale();
        
        return (T) this.generateRandomNumber(minimumValue, maximumValue, scale);

    }

    public AttributeInfo<RandomNumberSubstitutionAttributeStrategy> getAttributeInfo() {
        return attributeInfo;
    }

    public Random getRandom() {
        return random;
    }

    private void verifyStrategyConfig() throws StrategyInvalidConfigException {

        Double minimumValue = this.getAttributeInfo().getStrategy().getMinimumValue();
        Double maximumValue = this.getAttributeInfo().getStrategy().getMaximumValue();
        Integer scale = this.getAttributeInfo().getStrategy().getScale();

        // A null scale counts as 0 both here and in generateRandomNumber.
        if(minimumValue == null || maximumValue == null || minimumValue > maximumValue || Optional.ofNullable(scale).orElse(0) < 0) {
            throw new StrategyInvalidConfigException();
        }

    }

    private Double generateRandomNumber(Double minimumValue, Double maximumValue, Integer scale) {

        // For bounds 1 and 2 with scale 2, a draw of 0.4567 gives 1.4567, which HALF_UP rounds to
        // 1.46. With a null scale the result is a whole number, so it can equal either bound.
        Double randomValue = minimumValue + (getRandom().nextDouble() * (maximumValue - minimumValue));

        BigDecimal decimal = BigDecimal.valueOf(randomValue);

        decimal = decimal.setScale(Optional.ofNullable(scale).orElse(0), RoundingMode.HALF_UP);

        return decimal.doubleValue();

    }

}
