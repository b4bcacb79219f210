/*
 * Holds everything needed to run one masking strategy: its type, its configuration from the
 * attribute mapping, the columns it covers and the owning table. The constructor takes the type
 * from the attribute strategy and, for CUSTOM strategies, picks up the extra attributes. Columns,
 * table and executable strategy are filled in later through addColumn, setTable and setStrategy.
 * For SHUFFLE, setTable also copies the table name and schema into the shuffle configuration.
 * getExtraFields turns extra attributes into plain names through getExtraFieldName, and logs a
 * warning for each one that has no name.
 */
package com.philips.decepticons.internal.model;

import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeStrategy;
import com.philips.humans.model.CustomAttributeStrategy;
import com.philips.humans.model.ShuffleAttributeStrategy;
import com.philips.humans.model.StrategyType;
import com.philips.humans.strategy.Strategy;
import com.philips.humans.utils.HumansUtil;
import com.philips.humans.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StrategyInfo contains all necessary informations about executed strategy: its type, configuration,
 * columns and owning table.
 *
 */
public class StrategyInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(StrategyInfo.class);
  /** Type of strategy */
  private final StrategyType strategyType;
  /** Column information - where strategy would be applied */
  private final List<Column> columns;
  /** Attribute Strategy configuration - from attribute mapping (JSON) configuration */
  private final AttributeStrategy attributeStrategy;
  /** Attribute Info from attribute mapping (JSON) configuration */
  private final AttributeInfo<? extends  AttributeStrategy> attributeInfo;
  /**
   * Executable strategy attached through setStrategy; stays null until that call.
   */
  private Strategy strategy;
  /** Extra attributes configured for this strategy if exists */
  private List<CustomAttributeStrategy.ExtraAttribute> extraFields;
  /** Owning table of this strategy */
  private Table table;
  /**
   * Comma-separated column names used only in warning messages, built on first use by
   * getFlatColumns; transient keeps it out of Java serialization.
   */
  private transient String flatColumns;

  public StrategyInfo(AttributeInfo<? extends AttributeStrategy> attributeInfo) {
    this.attributeInfo = attributeInfo;
    this.attributeStrategy = attributeInfo.getStrategy();
    this.columns = new ArrayList<>();
    this.strategyType = this.attributeStrategy.getStrategy();
    // Only CUSTOM strategies carry extra attributes; for any other type extraFields stays null,
    // which getExtraFields turns into an empty list.
    if (this.strategyType == StrategyType.CUSTOM) {
      this.extraFields = ((CustomAttributeStrategy) this.attributeStrategy).getExtraAttributes();
    }

  }

  public void setStrategy(Strategy strategy) {
    this.strategy = strategy;
  }

  public Strategy getStrategy() {
    return strategy;
  }

  public String getField() {
    // Takes the first attribute in the set's iteration order; an empty attribute set makes get()
    // throw NoSuchElementException.
    return attributeInfo.getAttributes().stream().findFirst().get();
  }

  public String[] getFields() {
    Set<String> attributes = attributeInfo.getAttributes();
    return attributes.toArray(new String[attributes.size()]);
  }

  public StrategyType getStrategyType() {
    return strategyType;
  }

  public List<String> getExtraFields() {
    return extraAttributesToPlain(extraFields);
  }

  private List<String> extraAttributesToPlain(Collection<CustomAttributeStrategy.ExtraAttribute> extraAttributes) {
    if (extraAttributes == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<>(extraAttributes.size());
    for (CustomAttributeStrategy.ExtraAttribute extraAttribute : extraAttributes) {
      String name = getExtraFieldName(extraAttribute);
      // An entry with no usable name is logged together with the owning table and its columns,
      // then left out, so the result can be shorter than the input.
      if (name == null) {
        LOGGER.warn(String.format(Messages.getMessage("process.error.extraAttributes.blank"),
            this.table, getFlatColumns()));
      } else {
        result.add(name);
      }
    }
    return result;
  }

  /**
   * The name an extra attribute's value goes under, or null for one with neither alias nor column.
   */
  public static String getExtraFieldName(CustomAttributeStrategy.ExtraAttribute extraAttribute) {
    // The alias wins when present; otherwise the column is qualified by its table when one is
    // given, so table ORDERS with column ID gives ORDERS.ID, while a blank table gives just ID.
    if (!HumansUtil.isBlank(extraAttribute.getAlias())) {
      return extraAttribute.getAlias();
    } else if (HumansUtil.isBlank(extraAttribute.getColumnName())) {
      return null;
    } else if (HumansUtil.isBlank(extraAttribute.getTable())) {
      return extraAttribute.getColumnName();
    }
    return extraAttribute.getTable() + "." + extraAttribute.getColumnName();
  }

  public void addColumn(Column column) {
    this.columns.add(column);
  }

  public AttributeInfo<? extends AttributeStrategy> getAttributeInfo() {
    return attributeInfo;
  }

  public AttributeStrategy getAttributeStrategy() {
    return attributeStrategy;
  }

  public void setTable(Table table) {
    this.table = table;
    // The shuffle configuration needs its owning table and schema, so they are copied into it each
    // time the table is set; for this type table must not be null.
    if (this.strategyType == StrategyType.SHUFFLE) {
      // inject owner table to shuffle strategy
      ((ShuffleAttributeStrategy) this.attributeStrategy).setTable(table.getName());
      ((ShuffleAttributeStrategy) this.attributeStrategy).setSchema(table.getSchema());
    }
  }

  public Table getTable() {
    return table;
  }


  @Override
  public String toString() {
    return "StrategyInfo [strategyType=" + strategyType + ", columns=" + columns + "]";
  }

  private String getFlatColumns() {
    // Once built, the value is kept, and later addColumn calls do not change it.
    if (this.flatColumns == null && this.columns != null) {
      StringBuilder columnsFlat = new StringBuilder();
      for (Column column : this.columns) {
        // The separator goes before every name but the first, so columns A and B give "A, B".
        if (!columnsFlat.toString().isEmpty()) {
          columnsFlat.append(", ");
        }
        columnsFlat.append(column.getName());
      }
      this.flatColumns = columnsFlat.toString();
    }
    return this.flatColumns;
  }

  public List<Column> getColumns() {
    return columns;
  }

}
