package com.philips.decepticons.validation;

import com.philips.decepticons.config.Configuration;
import com.philips.humans.model.AttributeMapping;

import java.util.Collection;

/**
 * <p>
 * Contract to implement to perform validation checks.
 * </p>
 */
public interface Validator {

	/**
	 * <p>
	 * Validates a set of substitution rules in order to avoid errors before beginning the anonymization process. Implementing validators do not throw errors but add them to the internal list, accessible via {@link #getResult()}.
	 * </p>
	 *
	 * @param tableInfo Table object with all columns and constraints retrieved from the database.
	 * @param mapping   Substitution rules to be checked
	 */
	void validate(TableInfo tableInfo, AttributeMapping mapping);

	/**
	 * @return List of validation results generated during {@link #validate(TableInfo, AttributeMapping)}.
	 */
	Collection<ValidationResult> getResult();

	/**
	 * <p>
	 * Sets the configuration used during validation.
	 * </p>
	 *
	 * @param configuration Configuration of the scrambling
	 */
	void setConfiguration(Configuration configuration);
}
