package com.philips.decepticons.validation;

import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.StrategyType;

import java.util.Set;

/**
 * <p>
 * Validates if the nulling of columns does not produce <code>ORA-01407</code> errors.
 * </p>
 */
public class NullableValidator extends AbstractValidator {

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
	 * Validates one mapping to check for nulling to non-nullable columns
	 * </p>
	 *
	 * @param tableInfo     Table
	 * @param attributeInfo Mapping to check
	 */
	private void validateMapping(TableInfo tableInfo, AttributeInfo attributeInfo) {
		// Only NULLING rules are checked. Nulling a NOT NULL column would fail at run time with
		// ORA-01407.
		if (StrategyType.NULLING.equals(attributeInfo.getStrategy().getStrategy())) {
			for (String attributeName : (Set<String>) attributeInfo.getAttributes()) {
				ColumnInfo columnInfo = tableInfo.getColumnInfo(attributeName);
				// Columns not found in the table are skipped. Only a column that is known to be
				// NOT NULL produces an error.
				if (columnInfo != null && !columnInfo.isNullable()) {
					addError("validation.error.nulling.column", attributeName, tableInfo.getName());
				}
			}
		}
	}
}
