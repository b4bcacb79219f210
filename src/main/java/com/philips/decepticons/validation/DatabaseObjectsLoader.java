/*
 * Reads table, column and constraint metadata from database data-dictionary views for each
 * attribute mapping, and builds TableInfo objects for the validators. One connection is opened
 * lazily and shared by all queries of a loader. loadTableInfo first queries the mapped columns and
 * stores each column's length back into the mapping. It then falls back to a table-existence check
 * when no column matched, and finally loads the constraints. loadAllMappings drives this per
 * mapping, reports progress and invalidates mappings whose table is missing.
 */
package com.philips.decepticons.validation;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.ConnectionPool;
import com.philips.decepticons.internal.database.model.ColumnType;
import com.philips.decepticons.utils.LogHelper;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.ColumnProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseObjectsLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseObjectsLoader.class);

  /**
   * The %s is replaced with one placeholder per mapped column before the statement is prepared.
   */
  private static final String SQL_LOAD_COLUMN =
      "select column_name, data_type, data_length, data_precision, data_scale, nullable from all_tab_cols where table_name = ? and column_name in (%s)";
  private static final String SQL_TABLE_EXISTS = "select 1 from all_tables where table_name = ?";
  private static final String SQL_CONSTRAINT_COLUMNS =
      "select constraint_name, column_name from all_cons_columns where table_name = ?";

  private final Configuration configuration;
  /**
   * Opened on first use by getConnection and reused by every later query of this loader.
   */
  private Connection connection;

  public DatabaseObjectsLoader(Configuration configuration) {
    this.configuration = configuration;
  }

  private Connection getConnection() throws SQLException {
    if (connection == null) {
      connection = ConnectionPool.getConnection(configuration.getProperties());
    }
    return connection;
  }

  /**
   * if table no longer exists in database (but exists in mapping) than it is not contained in result map
   */
  public Map<String, TableInfo> loadAllMappings(Collection<AttributeMapping> attributeMappings) throws SQLException {
    Map<String, TableInfo> result = new HashMap<>(attributeMappings.size());
    boolean lastProgressMatched = false;
    int currentCount = 0;
    LogHelper logHelper = new LogHelper(configuration, LOGGER);
    for (AttributeMapping mapping : attributeMappings) {
      TableInfo info = loadTableInfo(mapping);
      // Progress counts every mapping, whether or not its table was found.
      lastProgressMatched = logHelper.verboseProgress(lastProgressMatched, attributeMappings.size(), ++currentCount, "process.info.progress");
      // A missing table marks the mapping invalid and leaves it out of the result. Results are
      // keyed by table name, so when two mappings name one table, the later one's info is kept.
      if (info == null) {
        // table do not exists
        mapping.invalidate();
      } else {
        result.put(info.getName(), info);
      }
    }
    return result;
  }

  public TableInfo loadTableInfo(AttributeMapping mapping) throws SQLException {
    String tableName = mapping.getTable();
    Collection<String> columns = mapping.getAllAttributes();
    String sql = String.format(SQL_LOAD_COLUMN, makePlaceholderParameters(columns.size()));

    TableInfo tableInfo = new TableInfo(tableName);
    // Bind order must match the SQL: table name first, then the columns in collection order. No
    // columns bind one null to the single placeholder, which matches no column.
    try (PreparedStatement ps = preparedStatement(sql, mergeArrays(tableName, columns.isEmpty() ? null : columns))) {
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          ColumnInfo column = new ColumnInfo(rs.getString("column_name"));
          column.setColumnType(ColumnType.byName(rs.getString("data_type")));

          // getInt returns 0 for SQL NULL, so wasNull decides whether each setter runs at all.
          int length = rs.getInt("data_length");
          if (!rs.wasNull()) {
            column.setLength(length);
          }
          int precision = rs.getInt("data_precision");
          if (!rs.wasNull()) {
            column.setPrecision(precision);
          }
          int scale = rs.getInt("data_scale");
          if (!rs.wasNull()) {
            column.setScale(scale);
          }

          // Only a Y flag, in any letter case, marks the column nullable; any other value,
          // including null, means not nullable.
          column.setNullable("Y".equalsIgnoreCase(rs.getString("nullable")));
          tableInfo.addColumn(column);
          // Each found column also records its length in the mapping's column properties under the
          // column name.
          ColumnProperties columnProperties = new ColumnProperties();
          columnProperties.setLength(column.getLength());
          mapping.addColumnProperty(column.getName(), columnProperties);
        }
        // No matching columns can mean a missing table or only unmapped columns, so a second query
        // tells them apart; a table that exists still yields an empty TableInfo with its
        // constraints.
        if (tableInfo.getColumns().isEmpty() && !existsTable(tableInfo.getName())) {
          return null;
        }
      }
    }
    loadConstraints(tableInfo);
    return tableInfo;
  }

  /**
   * Each row adds one column to the constraint TableInfo returns for that name, so multi-column
   * constraints build up across rows.
   */
  private void loadConstraints(TableInfo tableInfo) throws SQLException {
    try (PreparedStatement ps = preparedStatement(SQL_CONSTRAINT_COLUMNS, tableInfo.getName())) {
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String constraintName = rs.getString(1);
          String columnName = rs.getString(2);
          Constraint constraint = tableInfo.getConstraint(constraintName, true);
          constraint.addColumn(columnName);
        }
      }
    }
  }

  private boolean existsTable(String tableName) throws SQLException {
    try (PreparedStatement ps = preparedStatement(SQL_TABLE_EXISTS, tableName)) {
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /**
   * Flattens arguments for binding: arrays and collections are spread in their own order, while
   * nulls and other values stay single entries, so (T, [A, B]) gives [T, A, B].
   */
  private Object[] mergeArrays(Object... args) {
    List<Object> array = new LinkedList<>();
    for (Object current : args) {
      if (current == null) {
        array.add(null);
      } else if (current.getClass().isArray()) {
        array.addAll(Arrays.asList((Object[]) current));
      } else if (current instanceof Collection) {
        array.addAll((Collection<? extends Object>) current);
      } else {
        array.add(current);
      }
    }
    return array.toArray();
  }

  private String makePlaceholderParameters(int parametersCount) {
    StringBuilder builder = new StringBuilder("?");
    // Starts with one placeholder and adds count minus one more, so 3 gives ?,?,? and 0 still
    // gives a single ?.
    for (int counter = parametersCount - 1; counter > 0; counter--) {
      builder.append(",?");
    }
    return builder.toString();
  }

  private PreparedStatement preparedStatement(String sql, Object... parameters) throws SQLException {
    PreparedStatement ps = getConnection().prepareCall(sql);
    // Parameters bind to positions 1 upwards in array order, using typed setters for String,
    // Integer and Double, and setObject for everything else, including null.
    if (parameters != null && parameters.length > 0) {
      for (int i = 0; i < parameters.length; i++) {
        Object param = parameters[i];
        if (param instanceof String) {
          ps.setString(i + 1, (String) param);
        } else if (param instanceof Integer) {
          ps.setInt(i + 1, (Integer) param);
        } else if (param instanceof Double) {
          ps.setDouble(i + 1, (Double) param);
        } else {
          ps.setObject(i + 1, param);
        }
      }
    }
    return ps;
  }

}
