package com.philips.humans.model;

import java.io.Serializable;
import java.util.List;

/**
 * Masking strategy carried out by a class of the user's own, named by its full class name. Extra
 * attributes name other columns whose values the class receives with each row.
 */
public class CustomAttributeStrategy extends AttributeStrategy {

    private String className;

    private List<ExtraAttribute> extraAttributes;

    public CustomAttributeStrategy() {
        super(StrategyType.CUSTOM, OperationType.ROW);
    }

    public String getClassName() {
        return className;
    }

    public List<ExtraAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    /**
     * Another column handed to the custom strategy, under its alias when one is given.
     */
    public static class ExtraAttribute implements Serializable {

        private static final long serialVersionUID = 1L;

        private String table;

        private String columnName;

        private String alias;

        public String getTable() {
            return table;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getAlias() {
            return alias;
        }
    }
}
