package com.philips.decepticons.validation;

import com.philips.decepticons.config.Configuration;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.utils.Messages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Performs a set of checks on the AttributeMappings to be included into the scrambling. These validations include structural rules as well as compatibility of scrambling rules with the database.
 * </p>
 * <p>
 * In order to get the list of all errors, this validator does not throw an Exception if the structural content is corrupted. If you need to check if the structural content of the configuration is sane, please check the return of {@link #getMaxLevel()} to retrieve the most serious condition during validation.
 * </p>
 */
public class StructureValidator {
	private static final Logger LOGGER = LoggerFactory.getLogger(StructureValidator.class);

	private final Collection<ValidationResult> results;
	/**
	 * Results are collected in this order for each mapping. The same instances are reused for
	 * every mapping.
	 */
	private final Validator[] validators =
		new Validator[] {
			new ExistenceValidator()
			, new NullableValidator()
			, new TypeCompatibilityValidator()
			, new SizeLengthValidator()
			, new ConstraintColumnsValidator()
		};

	public StructureValidator() {
		this.results = new ArrayList<>();
	}

	/**
	 * <p>
	 * Validates a set of AttributeMappings against the current database.
	 * </p>
	 * @param configuration Configuration of the scrambling. Note that the structural objects (AttributeInfo, etc) are not checked by this method.
	 * @param mappings Mappings to be validated
	 * @throws ValidationException If an irrecoverable error occurs
	 */
	public void validate(final Configuration configuration, final List<AttributeMapping> mappings) throws ValidationException {
		// The list is cleared so that a repeated call reports only the latest run.
		results.clear();
		try {
			// All tables are loaded once before any checks. A SQLException aborts the run, but
			// results gathered so far stay in the list.
			Map<String, TableInfo> tables = new DatabaseObjectsLoader(configuration).loadAllMappings(mappings);

			for (AttributeMapping mapping : mappings) {
				// tableInfo is null when the loader has no entry for the table. Validators are
				// still called and decide for themselves.
				TableInfo tableInfo = tables.get(mapping.getTable());
				for (Validator validator : validators) {
					// The configuration is set before each call because the validator instances
					// are shared.
					validator.setConfiguration(configuration);
					validator.validate(tableInfo, mapping);
					// A null result is ignored by addAllResults.
					addAllResults(validator.getResult());
				}
			}
		} catch (SQLException e) {
			throw new ValidationException(Messages.getMessage("validation.error.loadStructure"), e);
		}

	}

	/**
	 * <p>
	 * Adds the given set of rules to the internal list of results.
	 * </p>
	 * @param results Validations to be added
	 */
	private void addAllResults(Collection<ValidationResult> results) {
		if (results != null) {
			this.results.addAll(results);
		}
	}

	/**
	 * @return Most serious result
	 */
	public ValidationResultLevel getMaxLevel() {
		// Severity is checked from ERROR down to INFO. The method returns null when there are no
		// results or none has a level.
		if (results.stream().anyMatch(e -> ValidationResultLevel.ERROR.equals(e.getLevel()))) {
			return ValidationResultLevel.ERROR;
		}
		if (results.stream().anyMatch(e -> ValidationResultLevel.WARNING.equals(e.getLevel()))) {
			return ValidationResultLevel.WARNING;
		}
		if (results.stream().anyMatch(e -> ValidationResultLevel.INFO.equals(e.getLevel()))) {
			return ValidationResultLevel.INFO;
		}
		return null;
	}

	public Collection<ValidationResult> getAllErrors() {
		return results.stream().filter(e -> ValidationResultLevel.ERROR.equals(e.getLevel())).collect(Collectors.toList());
	}

	public Collection<ValidationResult> getAllWarnings() {
		return results.stream().filter(e -> ValidationResultLevel.WARNING.equals(e.getLevel())).collect(Collectors.toList());
	}

	public Collection<ValidationResult> getAllInfos() {
		return results.stream().filter(e -> ValidationResultLevel.INFO.equals(e.getLevel())).collect(Collectors.toList());
	}

	public boolean hasErrors() {
		return results.stream().anyMatch(e -> ValidationResultLevel.ERROR.equals(e.getLevel()));
	}

	public boolean hasWarnings() {
		return results.stream().anyMatch(e -> ValidationResultLevel.WARNING.equals(e.getLevel()));
	}

	public boolean hasInfos() {
		return results.stream().anyMatch(e -> ValidationResultLevel.INFO.equals(e.getLevel()));
	}

	/**
	 * <p>
	 * Simple verbose method to forward the validation to the configured logging infrastructure.
	 * </p>
	 */
	public void logResult() {
		// Messages are logged grouped by level, not in the order they were collected.
		for (ValidationResult result : getAllErrors()) {
			LOGGER.error(result.getMessage());
		}
		for (ValidationResult result : getAllWarnings()) {
			LOGGER.warn(result.getMessage());
		}
		for (ValidationResult result : getAllInfos()) {
			LOGGER.info(result.getMessage());
		}
	}
}
