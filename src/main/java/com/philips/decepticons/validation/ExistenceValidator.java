/*
 * Checks that a mapped table, and each attribute of each mapping entry, exist in the loaded
 * database metadata. A missing table is reported at the level picked by the configured not-found
 * table action. Each missing column invalidates its mapping entry and is reported by the not-found
 * column action.
 */
package com.philips.decepticons.validation;

import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;

import java.util.Set;

public class ExistenceValidator extends AbstractValidator {

  @Override
  protected void doValidate(TableInfo tableInfo, AttributeMapping mapping) {
    if (tableInfo == null) {
      // IGNORE reports an info and WARN reports a warning; any other action reports an error.
      switch (this.getConfiguration().getNotFoundTableAction()) {
        case IGNORE:
          addInfo("validation.info.existence.table", mapping.getTable());
          break;
        case WARN:
          addWarning("validation.warning.existence.table", mapping.getTable());
          break;
        default:
          addError("validation.error.existence.table", mapping.getTable());
          break;
      }

    } else {
      // try to find each attribute in mapping
      for (AttributeInfo info : mapping.getMappings()) {
        Set<String> mappedAttributes = info.getAttributes();
        for (String name : mappedAttributes) {
          ColumnInfo columnInfo = tableInfo.getColumnInfo(name);
          if (columnInfo == null) {
            // The entry is invalidated and reported once per missing attribute, so an entry with
            // two missing attributes yields two results.
            info.invalidate();
            switch (this.getConfiguration().getNotFoundColumnAction()) {
              case IGNORE:
                addInfo("validation.info.existence.column", name, tableInfo.getName());
                break;
              case WARN:
                addWarning("validation.warning.existence.column", name, tableInfo.getName());
                break;
              default:
                addError("validation.error.existence.column", name, tableInfo.getName());
                break;
            }
          }
        }
      }
    }
  }

}
