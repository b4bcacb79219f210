/*
 * Stand-in for the Oracle database (not part of the product): the demo schema's trigger on
 * update, written for H2. Every updated CUSTOMER row is recorded in CUSTOMER_AUDIT, so a masking
 * run that leaves the table's rows unrecorded has had the trigger disabled.
 */
package oraclestub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class AuditTrigger implements Trigger {

    private String schema;

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before,
            int type) {
        this.schema = schemaName;
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try (PreparedStatement audit = conn.prepareStatement(
                "INSERT INTO \"" + schema + "\".CUSTOMER_AUDIT(CUSTOMER_ID, CHANGED_AT) VALUES (?, CURRENT_TIMESTAMP)")) {
            audit.setObject(1, oldRow[0]);
            audit.executeUpdate();
        }
    }
}
