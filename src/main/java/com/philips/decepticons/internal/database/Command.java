/*
 * Holds the Oracle SQL texts used to read dictionary metadata and to change constraints, triggers,
 * indexes and session settings, each with ? markers. getQuery returns a text as it is, and
 * getQuery(int) widens a single "(?)" list to a given number of markers. bind writes string values
 * into the markers as literal text, in order.
 */
package com.philips.decepticons.internal.database;

public enum Command {

    /**
     * Takes owner and table as parameters, then a column list that getQuery(int) expands to one
     * marker per column.
     */
    COLUMN_INFO(
            "select data_type, data_length, data_precision, data_scale, column_name from all_tab_cols "
                    + " where upper(owner) = upper(?) and upper(table_name) = upper(?) and upper(column_name) IN (?)"
    ),

    /**
     * The ?.? pairs stand for an owner and an object name, which JDBC parameters cannot represent,
     * so these texts are filled by bind.
     */
    DISABLE_CONSTRAINT("alter table ?.? disable constraint ?"),
    ENABLE_CONSTRAINT("alter table ?.? enable constraint ?"),
    ENABLE_CONSTRAINT_TABLESPACE("alter table ?.? enable constraint ? using index tablespace ?"),

    LOAD_PK_UK_COLUMNS_BY_TABLE("select cons.constraint_name, cons.constraint_type, cons.index_owner, cons.index_name, "
            + " cols.column_name, (select tablespace_name from all_indexes where owner = cons.index_owner and index_name = cons.index_name) as index_tablespace"
            + " from all_constraints cons, all_cons_columns cols "
            + " where upper(cons.owner) = upper(?) and upper(cols.table_name) = upper(?) and "
            + " (cons.constraint_type = 'P' or cons.constraint_type = 'U') "
            + " and cons.owner = cols.owner and cons.constraint_name = cols.constraint_name"
    ),

    /**
     * Unlike most entries, owner is compared without upper, so the first value must match the
     * stored owner's case. The table is uppercased and the constraint name is compared as given.
     */
    LOAD_FK_DEPENDENTS("select c.table_name, c.constraint_name from all_constraints p "
            + " join all_constraints c on (p.constraint_name=c.r_constraint_name)"
            + " where c.owner=? and p.owner=c.owner and (p.constraint_type = 'P' or p.constraint_type = 'U') and "
            + "c.constraint_type = 'R' and  p.table_name = UPPER(?) and p.constraint_name=?"),

    /**
     * The second marker sits in "in (?)" for expansion by getQuery(int); only enabled triggers
     * fired on update match.
     */
    LOAD_TRIGGERS("select trigger_name from all_triggers where upper(table_owner) = upper(?) and "
            + " triggering_event like '%UPDATE%' and status = 'ENABLED' and table_name in (?)"),

    ENBABLE_TRIGGER("ALTER TRIGGER ?.? ENABLE"),
    DISABLE_TRIGGER("ALTER TRIGGER ?.? DISABLE"),

    LOAD_FUNCTIONAL_INDEXES_BY_TABLE("select index_owner, index_name from all_ind_expressions "
            + " where upper(table_owner) = upper(?) and upper(table_name) = upper(?)"),

    LOAD_ALL_INDEXES(
            "select index_owner, index_name, "
                    + " (select uniqueness from all_indexes ind where owner = cols.index_owner and index_name = cols.index_name) uniqueness, "
                    + " (select index_type from all_indexes ind where owner = cols.index_owner and index_name = cols.index_name) index_type "
                    + " from all_ind_columns cols "
                    + " where upper(table_owner) = upper(?) and upper(table_name) = upper(?) and "
                    + "upper(column_name) = upper(?)"),

    VERIFY_INDEX("select 1 from all_indexes where upper(owner)=upper(?) and upper(index_name)=upper(?)"),

    DiSABLE_INDEX("ALTER INDEX ?.? UNUSABLE"),
    ENABLE_INDEX("ALTER INDEX ?.? REBUILD NOLOGGING"),
    LOGGING_INDEX("ALTER INDEX ?.? LOGGING"),
    DROP_INDEX("DROP INDEX ?.?"),

    ENABLE_DATABASE_RESTRICT("alter system enable restricted session"),
    DISABLE_DATABASE_RESTRICT("alter system disable restricted session"),

    SKIP_UNUSABLE_INDEX("alter session set skip_unusable_indexes = TRUE"),
    NOT_SKIP_UNUSABLE_INDEX("alter session set skip_unusable_indexes = FALSE"),

    LOAD_INDEX_METADATA(
            "select table_name, column_name index_column, column_position, descend "
                    + " from all_ind_columns c where index_owner = upper(?) and index_name = upper(?)"),

    LOAD_INDEX_EXPRESSIONS(
            "select column_position, column_expression from all_ind_expressions "
                    + "where index_owner = upper(?) and index_name = upper(?) "
    ),

    LOAD_INDEX_COLUMNS_METADATA("select column_name, data_type, nullable, data_default, virtual_column "
            + " from all_tab_cols where owner = upper(?) and table_name = upper(?) and column_name in (?)"),

    LOAD_INDEX_STORAGE("select pct_free, ini_trans, max_trans, initial_extent, next_extent, min_extents,"
            + " max_extents, pct_increase, buffer_pool, flash_cache, cell_flash_cache, visibility, tablespace_name,"
            + " status from all_indexes where owner = upper(?) and index_name = upper(?)");

    private final String query;

    Command(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Example: a paramCount of 3 builds "(?,?,?)". The regex also consumes the one non-letter
     * character before "(?)", so " IN (?)" becomes " IN(?,?,?)". "upper(?)" is left alone because
     * a letter comes before its bracket.
     */
    public String getQuery(int paramCount) {
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        for (int i = 0; i < paramCount; i++) {
            builder.append("?,");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(')');
        return query.replaceAll("[^a-zA-Z]\\(\\?\\)", builder.toString());
    }

    /**
     * Each param replaces the first ? still left, so values go in order; for example,
     * DROP_INDEX.bind("S", "IX") gives "DROP INDEX S.IX". Values are inserted with no quoting, and
     * too few params leave ? in the text.
     */
    public String bind(String... params) {
        String sql = query;
        for (String param : params) {
            //escape $ so it is not read as a group reference in the replacement
            sql = sql.replaceFirst("[?]", param.replaceAll("[$]", "\\\\\\$"));
        }
        return sql;
    }
}
