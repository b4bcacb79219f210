/*
 * Checks that a CUSTOM mapping loads a user class by name and passes it, row by row, the values of
 * the columns listed as extra attributes. It also checks that an exception thrown by the strategy
 * aborts the masking of that table and the run. The nested strategy builds its value only from
 * those extra values, and its one-argument process throws.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.humans.model.AttributeInfo;
import com.philips.humans.strategy.Strategy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A user's own CUSTOM strategy, given the values of other columns through extra attributes.
 */
class CustomStrategyTest {

    /** Writes the name and the city of the row into the masked column. */
    public static class NameAndCity implements Strategy {

        @Override
        public void setup(AttributeInfo cfg) {
        }

        @Override
        public <T> T process(T value) {
            // The run reaches this method when the mapping lists no extra attributes; the second
            // test expects this message in the abort log line.
            throw new IllegalStateException("the extra attributes are missing");
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T process(T value, Map<String, Object> additionalValues) {
            // The keys follow the mapping: the alias when one is given ("SOURCE" for NAME),
            // otherwise the table and column joined by a dot ("CUSTOMER.CITY").
            return (T) (additionalValues.get("SOURCE") + "/" + additionalValues.get("CUSTOMER.CITY"));
        }

        @Override
        public void tearDown() {
        }
    }

    @Test
    void extraAttributesReachTheStrategy() throws Exception {
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": [{\"attributes\": [\"NOTES\"],"
                + " \"strategy\": {\"type\": \"CUSTOM\", \"className\": \"" + NameAndCity.class.getName() + "\", \"extraAttributes\": ["
                + "{\"columnName\": \"NAME\", \"alias\": \"SOURCE\"}, {\"table\": \"CUSTOMER\", \"columnName\": \"CITY\"}]}}]}]");
        // Read before the run so each masked NOTES value can be compared with the NAME and CITY of
        // the same row.
        List<List<Object>> names = db.query("select NAME, CITY from CUSTOMER order by ID");

        db.run("--apply");

        List<List<Object>> rows = db.query("select NOTES, NAME, CITY from CUSTOMER order by ID");
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(names.get(i).get(0) + "/" + names.get(i).get(1), rows.get(i).get(0));
            // NAME and CITY must come back unchanged, because only NOTES is mapped.
            assertEquals(names.get(i), rows.get(i).subList(1, 3));
        }
    }

    @Test
    void aFailingStrategyStopsTheMaskingWithItsReason() throws Exception {
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": [{\"attributes\": [\"NOTES\"],"
                + " \"strategy\": {\"type\": \"CUSTOM\", \"className\": \"" + NameAndCity.class.getName() + "\"}}]}]");

        db.run("--apply");

        assertTrue(db.logged("ERROR com.philips.decepticons.DataMaskExecutor Masking the table CUSTOMER is aborted: the extra attributes are missing"));
        assertTrue(db.logged("The run was aborted by errors."));
    }
}
