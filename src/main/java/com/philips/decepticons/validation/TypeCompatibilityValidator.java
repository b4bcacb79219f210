/*
 * For each attribute mapping of a table that was found, checks that columns given a random
 * characters, random date or random number substitution have a fitting column type. A mismatch
 * only adds a warning. Other strategies and other substitution types add nothing, and columns the
 * table does not report are skipped.
 */
package com.philips.decepticons.validation;

import com.philips.decepticons.internal.database.model.ColumnType;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.AttributeStrategy;
import com.philips.humans.model.StrategyType;
import com.philips.humans.model.SubstitutionAttributeStrategy;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Checks the compatibility of the rules and the columns they operate on.
 * </p>
 */
public class TypeCompatibilityValidator extends AbstractValidator {
	@Override
	protected void doValidate(final TableInfo tableInfo, final AttributeMapping mapping) {
		// A null table produces no results at all.
		if (tableInfo != null) {
			for (AttributeInfo attributeInfo : mapping.getMappings()) {
				validateMapping(tableInfo, attributeInfo);
			}
		}
	}

	/**
	 * <p>
	 * Validates all valid substitution strategies to exclude blatant mismatch between the strategy and the column it refers to.
	 * </p>
	 *
	 * @param tableInfo     Table in which the checks are to be performed
	 * @param attributeInfo Substitution to be checked
	 */
	private void validateMapping(TableInfo tableInfo, AttributeInfo attributeInfo) {
		AttributeStrategy strategy = attributeInfo.getStrategy();
		if (StrategyType.SUBSTITUTION.equals(strategy.getStrategy())) {
			// The cast relies on every SUBSTITUTION strategy being a
			// SubstitutionAttributeStrategy.
			switch (((SubstitutionAttributeStrategy) strategy).getSubstitutionType()) {
				case RANDOM_CHARACTERS:
					for (String attributeName : (Set<String>) attributeInfo.getAttributes()) {
						ColumnInfo columnInfo = tableInfo.getColumnInfo(attributeName);
						// LONG_RAW is not in this list, so a LONG_RAW column gets a warning here
						// even though SizeLengthValidator treats it as an unlimited string.
						List<ColumnType> validTypes = Arrays.asList(ColumnType.CHAR, ColumnType.CLOB, ColumnType.VARCHAR2, ColumnType.LONG, ColumnType.NCLOB);
						if (columnInfo != null && !validTypes.contains(columnInfo.getColumnType())) {
							// Message arguments are the column, the table, the column's actual
							// type name and a label for the strategy.
							addWarning("validation.warning.typeCompatibilityStrategy", attributeName, tableInfo.getName(), columnInfo.getColumnType().name(), "SUBSTITUTION (RANDOM_CHARACTERS)");
						}
					}
					break;
				case RANDOM_DATE:
					for (String attributeName : (Set<String>) attributeInfo.getAttributes()) {
						ColumnInfo columnInfo = tableInfo.getColumnInfo(attributeName);
						// Only date and timestamp columns can take random dates.
						List<ColumnType> validTypes = Arrays.asList(ColumnType.DATE, ColumnType.TIMESTAMP);
						if (columnInfo != null && !validTypes.contains(columnInfo.getColumnType())) {
							addWarning("validation.warning.typeCompatibilityStrategy", attributeName, tableInfo.getName(), columnInfo.getColumnType().name(), "SUBSTITUTION (RANDOM_DATE)");
						}
					}
					break;
				case RANDOM_NUMBER:
					for (String attributeName : (Set<String>) attributeInfo.getAttributes()) {
						ColumnInfo columnInfo = tableInfo.getColumnInfo(attributeName);
						// Only FLOAT and NUMBER columns count as numeric here.
						List<ColumnType> validTypes = Arrays.asList(ColumnType.FLOAT, ColumnType.NUMBER);
						if (columnInfo != null && !validTypes.contains(columnInfo.getColumnType())) {
							addWarning("validation.warning.typeCompatibilityStrategy", attributeName, tableInfo.getName(), columnInfo.getColumnType().name(), "SUBSTITUTION (RANDOM_NUMBER)");
						}
					}
					break;
				default:
					break;
			}
		}
	}
}
