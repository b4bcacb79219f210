/*
 * Warns when a table constraint is only partly covered by the mapping, meaning some of its columns
 * are mapped but no single mapping entry lists them all. A missing table produces no results.
 */
package com.philips.decepticons.validation;

import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;

import java.util.Collection;
import java.util.Set;

public class ConstraintColumnsValidator extends AbstractValidator {

  @Override
  protected void doValidate(TableInfo tableInfo, AttributeMapping mapping) {
    if (tableInfo == null) {
      // table not found, nothing to validate
      return;
    }
    for (Constraint constraint : tableInfo.getConstraints()) {
      // For a constraint on A and B, separate entries {A} and {B} give a warning, an entry {A, B,
      // C} gives none, and a mapping naming neither column gives none.
      if (!constraintMatches(constraint, mapping) && anyColumnMapped(constraint, mapping)) {
        addWarning("validation.warning.constraintMismatch", constraint.getName(), tableInfo.getName());
      }
    }

  }

  private boolean constraintMatches(Constraint constraint, AttributeMapping mapping) {
    for (AttributeInfo info : mapping.getMappings()) {
      Set<String> attributes = info.getAttributes();
      if (attributes.containsAll(constraint.getColumns())) {
        return true;
      }
    }
    return false;
  }

  private boolean anyColumnMapped(Constraint constraint, AttributeMapping mapping) {
    Collection<String> allColumns = mapping.getAllAttributes();
    for (String column : constraint.getColumns()) {
      if (allColumns.contains(column)) {
        return true;
      }
    }
    return false;
  }


}
