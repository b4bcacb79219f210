/*
 * Base for validators that collect leveled results for one table and its mapping. validate resets
 * the collected results and then calls the subclass's doValidate. Subclasses report through
 * addError, addWarning and addInfo, which resolve message keys with arguments through Messages.
 */
package com.philips.decepticons.validation;

import com.philips.decepticons.config.Configuration;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractValidator implements Validator {

  private static final Configuration EMPTY_CONFIGURATION = new Configuration();
  private final Collection<ValidationResult> results = new ArrayList<>();
  private Configuration configuration;

  @Override
  public void validate(TableInfo tableInfo, AttributeMapping mapping) {
    // Clearing first leaves only this call's findings; getResult hands out this same collection,
    // so callers must copy it before validating again.
    results.clear();
    doValidate(tableInfo, mapping);
  }

  protected abstract void doValidate(TableInfo tableInfo, AttributeMapping mapping);

  protected void addError(String messageKey, Object... args) {
    results.add(new ValidationResult().withLevel(ValidationResultLevel.ERROR).withMessage(Messages.getMessageFmt(messageKey, args)));
  }

  protected void addWarning(String messageKey, Object... args) {
    results.add(new ValidationResult().withLevel(ValidationResultLevel.WARNING).withMessage(Messages.getMessageFmt(messageKey, args)));
  }

  protected void addInfo(String messageKey, Object... args) {
    results.add(new ValidationResult().withLevel(ValidationResultLevel.INFO).withMessage(Messages.getMessageFmt(messageKey, args)));
  }

  @Override
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
  }

  protected Configuration getConfiguration() {
    // When no configuration has been set, a shared default-built Configuration supplies the
    // settings.
    return configuration == null ? EMPTY_CONFIGURATION : configuration;
  }

  @Override
  public Collection<ValidationResult> getResult() {
    return results;
  }

}
