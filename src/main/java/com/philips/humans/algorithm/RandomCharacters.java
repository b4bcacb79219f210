/*
 * Replaces a value with random lowercase letters, optionally split into words by spaces. setup
 * stores the configuration, creates the random source and validates the character bounds, throwing
 * StrategyInvalidConfigException before process can use them. process sizes the output from the
 * value's string length when both percentage bounds are set, and from the absolute minimum and
 * maximum otherwise. A null input gets text sized from the absolute bounds unless nulls are
 * ignored. The result is cut to the maximum and to any column length.
 */
package com.philips.humans.algorithm;

import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.ColumnProperties;
import com.philips.humans.model.RandomCharactersSubstitutionAttributeStrategy;
import com.philips.humans.strategy.Strategy;

import java.util.Optional;
import java.util.Random;

/**
 * Random substitution of string characters
 * <br>
 *
 */
public class RandomCharacters implements Strategy {

    private AttributeInfo<RandomCharactersSubstitutionAttributeStrategy> attributeInfo;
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

        boolean ignoreNulls = this.getAttributeInfo().getStrategy().isIgnoreNulls();
        
        if (atrValue == null) {
            
            if (!ignoreNulls) {
                // A null input still gets a replacement, sized from the absolute bounds because it
                // has no length to take a percentage of.
                return (T) this.generateFixedSizeRandomCharacters();
            } else {
                return null;
            }
            
        }
        
        String value = String.valueOf(atrValue);
        
        return (T) this.generateRandomCharacters(value);
        
    }

    public AttributeInfo<RandomCharactersSubstitutionAttributeStrategy> getAttributeInfo() {
        return attributeInfo;
    }

    public void setAttributeInfo(AttributeInfo<RandomCharactersSubstitutionAttributeStrategy> attributeInfo) {
        this.attributeInfo = attributeInfo;
    }

    public Random getRandom() {
        return random;
    }

    private String generateFixedSizeRandomCharacters() {
        
        return generateRandomCharacters(null);

    }
    
    private String generateRandomCharacters(String atrValue) {
        
        Integer minimumCharacters = Optional.ofNullable(this.getAttributeInfo().getStrategy().getMinimumCharacters()).orElse(0); 
        Integer maximumCharacters = this.getAttributeInfo().getStrategy().getMaximumCharacters();
        Integer minimumPercentageCharacters = this.getAttributeInfo().getStrategy().getMinimumPercentageCharacters();
        Integer maximumPercentageCharacters = this.getAttributeInfo().getStrategy().getMaximumPercentageCharacters();
        
        int minChars = minimumCharacters;
        int maxChars = maximumCharacters;
        
        // Percentages apply only to a non-empty value with both percentage bounds set. For a
        // 20-character value with 50 and 150 percent, minChars = round(20*0.5) = 10 and maxChars =
        // round(20*1.5) = 30.
        if (atrValue != null && !"".equals(atrValue) && (minimumPercentageCharacters != null && maximumPercentageCharacters != null)) {
            minChars = Math.round(atrValue.length()*(minimumPercentageCharacters/100f));
            maxChars = Math.round(atrValue.length()*(maximumPercentageCharacters/100f));
        }
        
        // The float lies in [minChars, maxChars), and generateRandomText loops while i < length,
        // so it writes ceil(randomNumber) letters: 10.3 gives 11, and equal bounds of 5 give
        // exactly 5.
        float randomNumber = generateRandomNumber(minChars, maxChars);
        
        String randomText = generateRandomText(randomNumber);
        
        if (this.getAttributeInfo().getStrategy().isIncludeWhitespaces()) {
            randomText = generateWhitespaces(randomText);
        }
        
        // Inserted spaces can push the text past maxChars, so this final cut may drop trailing
        // letters.
        return fixSize(randomText, maxChars);
        
    }

    /**
     * Truncates to maxChars, and to the column length when one is set, non-zero and shorter.
     */
    private String fixSize(String randomText, int maxChars) {

        /*
         * Limit the generated text to the maximum number of characters,
         * and to the column length when it is known.
         */
        ColumnProperties columnProperties = getAttributeInfo().getColumnProperties();

        if(columnProperties != null) {
            int bound = columnProperties.getLength() == null || columnProperties.getLength() == 0
                    ? maxChars : Math.min(maxChars, columnProperties.getLength());
            return randomText.substring(0, Math.min(randomText.length(), bound));
        }

        return randomText.length() <= maxChars ? randomText
                : randomText.substring(0, Math.min(maxChars, randomText.length()));
    }

    /**
     * Percentage bounds are optional, but when both are given they must be positive, with the
     * minimum not above the maximum. A single percentage bound passes unchecked and is then
     * ignored by generateRandomCharacters. Absolute bounds are always required under the same
     * rules, so bounds of 5 and 3 throw.
     */
    private void verifyStrategyConfig() throws StrategyInvalidConfigException {
        
        Integer minimumPercentageCharacters = this.getAttributeInfo().getStrategy().getMinimumPercentageCharacters();
        Integer maximumPercentageCharacters = this.getAttributeInfo().getStrategy().getMaximumPercentageCharacters();
        
        boolean isMinMaxPercentageNotNull = minimumPercentageCharacters != null && maximumPercentageCharacters != null;
        
        if(isMinMaxPercentageNotNull &&
                (minimumPercentageCharacters <= 0 || maximumPercentageCharacters <= 0 || minimumPercentageCharacters > maximumPercentageCharacters )) {
            throw new StrategyInvalidConfigException();
        }
        
        
        Integer minimumCharacters = this.getAttributeInfo().getStrategy().getMinimumCharacters();
        Integer maximumCharacters = this.getAttributeInfo().getStrategy().getMaximumCharacters();
        
        if(minimumCharacters == null || maximumCharacters == null
                || minimumCharacters <= 0 || maximumCharacters <= 0 || minimumCharacters > maximumCharacters )
            throw new StrategyInvalidConfigException();

    }
    
    private String generateRandomText(float length) {
         
        StringBuilder message = new StringBuilder();

        Integer firstLetter = 97; //lowercase a
        Integer lastLetter = 122; //lowercase z
        
        // Each code point is drawn as a float in [97, 123), and the char cast truncates it, so
        // 'a' to 'z' are equally likely.
        for(int i = 0; i < length; i++) {
            
            float randomCharacter = generateRandomNumber(firstLetter, lastLetter + 1);
            
            message.append((char)randomCharacter);
            
        }
           
        return message.toString();
          
    }
    
    /**
     * A space goes in after each run of letters whose length reaches a random threshold in [3,
     * 12). Because the check uses >=, completed words are 3 to 12 letters long, and the last word
     * may be shorter. A new threshold is drawn after each word. The trim removes the space added
     * when the text ends exactly on a word boundary.
     */
    private String generateWhitespaces (String value) {

        StringBuilder message = new StringBuilder();
        StringBuilder lastWord = new StringBuilder();

        float wordSize = generateRandomNumber(3,12);

        for(int i = 0; i < value.length(); i++) {

            lastWord.append(value.charAt(i));

            if(lastWord.length() >= wordSize) {
                message.append(lastWord);
                message.append(' ');

                lastWord.delete(0, lastWord.length());

                wordSize = generateRandomNumber(3, 12);
            }

        }

        message.append(lastWord);

        return message.toString().trim();
    }

    /**
     * Spreads evenly over [minimum, maximum) because nextFloat lies in [0, 1); equal bounds return
     * that bound.
     */
    private float generateRandomNumber(Integer minimumCharacters, Integer maximumCharacters) {
        
        return (minimumCharacters + (getRandom().nextFloat() * (maximumCharacters - minimumCharacters)));

    }
    
}
