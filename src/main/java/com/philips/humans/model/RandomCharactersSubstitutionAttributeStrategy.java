/*
 * Substitution strategy settings for random character replacement: optional bounds on the
 * generated length, both as absolute counts and as percentages, plus a whitespace flag, all
 * exposed through getters and setters for the code that builds replacement values. The superclass
 * fixes the kind as SUBSTITUTION with ROW operation, and the substitution type as
 * RANDOM_CHARACTERS.
 */
package com.philips.humans.model;

/**
 * Masking strategy to replace values with random characters.
 */
public class RandomCharactersSubstitutionAttributeStrategy extends SubstitutionAttributeStrategy {

    /**
     * Boxed Integer, so an unset bound stays null rather than zero; the four-argument constructor
     * sets this and the maximum, but leaves both percentage bounds null until their setters are
     * called.
     */
    private Integer minimumCharacters;

    private Integer maximumCharacters;

    private Integer minimumPercentageCharacters;

    private Integer maximumPercentageCharacters;

    /**
     * Primitive flag that the no-argument constructor sets to true; the four-argument constructor
     * takes it explicitly instead.
     */
    private boolean includeWhitespaces;

    public RandomCharactersSubstitutionAttributeStrategy() {
        super(SubstitutionType.RANDOM_CHARACTERS);
        includeWhitespaces = true;
    }

    /**
     * Creates a new instance.
     * 
     * @param minimumCharacters
     *        number of minimum characters
     * @param maximumCharacters
     *        number of maximum characters
     * @param includeWhitespaces
     *        generate whitespaces
     * @param ignoreNulls
     *        ignore null values
     */
    public RandomCharactersSubstitutionAttributeStrategy(final Integer minimumCharacters,
                                                         final Integer maximumCharacters,
                                                         final boolean includeWhitespaces,
                                                         final boolean ignoreNulls) {
        // ignoreNulls goes up to SubstitutionAttributeStrategy, which stores it next to the fixed
        // substitution type.
        super(SubstitutionType.RANDOM_CHARACTERS, ignoreNulls);
        this.minimumCharacters = minimumCharacters;
        this.maximumCharacters = maximumCharacters;
        this.includeWhitespaces = includeWhitespaces;
    }

    public Integer getMinimumCharacters() {
        return minimumCharacters;
    }

    public void setMinimumCharacters(final Integer minimumCharacters) {
        this.minimumCharacters = minimumCharacters;
    }

    public Integer getMaximumCharacters() {
        return maximumCharacters;
    }

    public void setMaximumCharacters(final Integer maximumCharacters) {
        this.maximumCharacters = maximumCharacters;
    }

    public Integer getMinimumPercentageCharacters() {
		return minimumPercentageCharacters;
	}

	public void setMinimumPercentageCharacters(Integer minimumPercentageCharacters) {
		this.minimumPercentageCharacters = minimumPercentageCharacters;
	}

	public Integer getMaximumPercentageCharacters() {
		return maximumPercentageCharacters;
	}

	public void setMaximumPercentageCharacters(Integer maximumPercentageCharacters) {
		this.maximumPercentageCharacters = maximumPercentageCharacters;
	}

	public boolean isIncludeWhitespaces() {
        return includeWhitespaces;
    }

    public void setIncludeWhitespaces(final boolean includeWhitespaces) {
        this.includeWhitespaces = includeWhitespaces;
    }

}
