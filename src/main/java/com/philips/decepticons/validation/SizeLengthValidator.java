package com.philips.decepticons.validation;

import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.AttributeStrategy;
import com.philips.humans.model.RandomCharactersSubstitutionAttributeStrategy;
import com.philips.humans.model.RandomNumberSubstitutionAttributeStrategy;
import com.philips.humans.model.StrategyType;
import com.philips.humans.model.SubstitutionAttributeStrategy;

import java.math.BigDecimal;
import java.util.Set;

/**
 * <p>
 * Checks if the configured strategies are compatible with the constraints of the database.
 * </p>
 */
public class SizeLengthValidator extends AbstractValidator {

	@Override
	protected void doValidate(final TableInfo tableInfo, final AttributeMapping mapping) {
		if (tableInfo != null) {
			for (AttributeInfo attributeInfo : mapping.getMappings()) {
				validateMapping(tableInfo, attributeInfo);
			}
		}
	}

	/**
	 * <p>
	 * Checks if the given column is a string column of unlimited length, such as LONG in Oracle.
	 * </p>
	 * @param columnInfo Checks if the column is an unlimited column from the point of view of this tool
	 * @return {@code true} if it is an unlimited column
	 */
	private boolean isUnlimitedString(ColumnInfo columnInfo) {
		// These types are treated as having no length limit, so the length checks below skip them.
		switch (columnInfo.getColumnType()) {
			case LONG: // Fall thru
			case LONG_RAW: // Fall thru
			case NCLOB: // Fall thru
			case CLOB:
				return true;
			default:
				return false;
		}
	}

	/**
	 * <p>
	 * Checks one mapped rule to see if it is compatible with a column.
	 * </p>
	 * @param tableInfo Table in which the rules are to be applied to
	 * @param attributeInfo Mapping that is to be checked, including all rules and columns to which these rules are to be applied to
	 */
	private void validateMapping(TableInfo tableInfo, AttributeInfo attributeInfo) {
		AttributeStrategy originalStrategy = attributeInfo.getStrategy();
		if (StrategyType.SUBSTITUTION.equals(originalStrategy.getStrategy())) {
			// This cast relies on every SUBSTITUTION strategy being a
			// SubstitutionAttributeStrategy.
			SubstitutionAttributeStrategy strategy = (SubstitutionAttributeStrategy) originalStrategy;
			Set<String> attributes = attributeInfo.getAttributes();
			switch (strategy.getSubstitutionType()) {
				case RANDOM_CHARACTERS:
					validateRandomCharacters(strategy, attributes, tableInfo);
					break;
				case RANDOM_NUMBER:
					validateRandomNumber(strategy, attributes, tableInfo);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * <p>
	 * Evaluates the number of digits of a number.
	 * </p>
	 * @param number Value to be parsed
	 * @return Length of the number (digits only, without sign or decimal separator)
	 */
	private int getPrecision(Double number) {
		// toPlainString avoids exponent notation: 1000.0 strips to 1E+3 but prints as "1000",
		// giving 4. Leading zeros count: -0.05 becomes "005", giving 3. The number must be
		// non-null.
		String plainValue = BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
		plainValue = plainValue.replaceAll("[^0-9]", "");
		return plainValue.length();
	}

	/**
	 * <p>
	 * Checks if {@link SubstitutionType#RANDOM_NUMBER} rules apply to the given database column.
	 * </p>
	 * @param strategy The substitution rule
	 * @param attributes List of columns to apply to rule to
	 * @param tableInfo Table to which these columns belong to
	 */
	private void validateRandomNumber(SubstitutionAttributeStrategy strategy, Set<String> attributes, final TableInfo tableInfo) {
		// This cast relies on a RANDOM_NUMBER strategy always being a
		// RandomNumberSubstitutionAttributeStrategy.
		RandomNumberSubstitutionAttributeStrategy numberStrategy = (RandomNumberSubstitutionAttributeStrategy) strategy;
		// A minimum above the maximum is reported once, with all columns comma-joined. The
		// per-column precision checks still run afterwards.
		if (numberStrategy.getMinimumValue() != null
			&& numberStrategy.getMaximumValue() != null
			&& numberStrategy.getMinimumValue() > numberStrategy.getMaximumValue()) {
			addError("validation.error.substitution.randomNumber.inconsistentValues"
				, String.join(",", attributes)
				, tableInfo.getName());
		}

		for (String attributeName : attributes) {
			ColumnInfo columnInfo = tableInfo.getColumnInfo(attributeName);
			// Columns with no known precision are skipped. Exceeding the precision is only a
			// warning, not an error.
			if (columnInfo != null && columnInfo.getPrecision() != null) {
				if (numberStrategy.getMaximumValue() != null && getPrecision(numberStrategy.getMaximumValue()) > columnInfo.getPrecision()) {
					addWarning("validation.error.substitution.randomNumber.precisionMax", attributeName, tableInfo.getName());
				}
				if (numberStrategy.getMinimumValue() != null && getPrecision(numberStrategy.getMinimumValue()) > columnInfo.getPrecision()) {
					addWarning("validation.error.substitution.randomNumber.precisionMin", attributeName, tableInfo.getName());
				}
			}
		}
	}

	/**
	 * <p>
	 * Checks if {@link SubstitutionType#RANDOM_CHARACTERS} rules apply to the given database column.
	 * </p>
	 * @param strategy The substitution rule
	 * @param attributes List of columns to apply to rule to
	 * @param tableInfo Table to which these columns belong to
	 */
	private void validateRandomCharacters(SubstitutionAttributeStrategy strategy, Set<String> attributes, final TableInfo tableInfo) {
		// This cast relies on a RANDOM_CHARACTERS strategy always being a
		// RandomCharactersSubstitutionAttributeStrategy.
		RandomCharactersSubstitutionAttributeStrategy charactersStrategy = (RandomCharactersSubstitutionAttributeStrategy) strategy;

		// A null minimum means no lower bound was given and is never reported.
		if (charactersStrategy.getMinimumCharacters() != null && charactersStrategy.getMinimumCharacters() < 0) {
			addError("validation.error.substitution.randomChar.minimumChars", String.join(",", attributes), tableInfo.getName());
		}
		// Without a maximum, only the sign of the minimum is checked; no length checks run.
		if (charactersStrategy.getMaximumCharacters() != null) {
			// This reports an error when the maximum is below the minimum, e.g. minimum 10,
			// maximum 5.
			validateMinimumValue(charactersStrategy.getMinimumCharacters(), charactersStrategy.getMaximumCharacters(), "validation.error.substitution.randomChar.maximumLessMinimum"
				, String.join(",", attributes)
				, tableInfo.getName());

			for (String attributeName : attributes) {
				ColumnInfo columnInfo = tableInfo.getColumnInfo(attributeName);
				if (
					columnInfo != null
						&& columnInfo.getLength() != null
						&& !isUnlimitedString(columnInfo)
				) {
					// This reports an error when the column is shorter than the maximum, e.g.
					// length 20, maximum 30.
					validateMinimumValue(charactersStrategy.getMaximumCharacters(), columnInfo.getLength(), "validation.error.substitution.randomChar.lengthMax", attributeName, tableInfo.getName());
					// This still runs when the maximum error above was raised, so both may be
					// reported for one column.
					validateMinimumValue(charactersStrategy.getMinimumCharacters(), columnInfo.getLength(), "validation.error.substitution.randomChar.lengthMin", attributeName, tableInfo.getName());
				}
			}
		}
	}


	/**
	 * <p>
	 * Adds an error if the given value exceeds the given bound.
	 * </p>
	 */
	private void validateMinimumValue(
		Integer value
		, Integer bound
		, final String messageKey
		, String attributeName
		, String tableName) {

		// The error fires when value is greater than the bound. A null value is never reported.
		if (value != null && bound < value) {
			addError(messageKey, attributeName, tableName);
		}
	}


}
