/*
 * Drives the command line through DemoDatabase and through the sample program, checking text
 * captured from System.out and lines captured from the log. The tests cover the usage text, the
 * version report that stops before any masking, a missing mappings file aborting the run, and the
 * sample's JSON output.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.humans.App;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The command line's own jobs, and the sample program.
 */
class CommandLineTest {

    @Test
    void helpIsPrintedOnRequestOrWithoutAMode() throws Exception {
        DemoDatabase db = new DemoDatabase();
        // --verbose alone picks no mode, so it must print the same usage as --help instead of
        // starting work.
        for (String[] args : new String[][] {{"--help"}, {"--verbose"}}) {
            String out = stdout(() -> db.runArgs(args));
            assertTrue(out.contains("usage: java com.philips.decepticons.DecepticonsApp [apply|simulate]"), out);
            for (String option : new String[] {"--mappingsFile <file>", "-conf,--settingsFile", "--fileEncoding <encoding>", "-D <property=value>",
                "--failOnLevel <level>", "--language <language>", "--notFoundTable", "--notFoundColumn", "--progressPrint <percent>",
                "-blockSize", "-logSQLToConsole", "-generateJsonReport", "-skipConstraintsLoading", "-force", "-showConnections"}) {
                assertTrue(out.contains(option), option);
            }
            // The usage path has to return before validation starts, which would log this line.
            assertFalse(db.logged("Validating the mappings"));
        }
    }

    @Test
    void versionAloneRunsNothing() throws Exception {
        DemoDatabase db = new DemoDatabase();
        db.runArgs("--version");
        assertTrue(db.logged("Version: 1.0.0"));
        // The build value comes from the properties resource; any timestamp of the form yyyy-MM-dd
        // HH:mm:ss after " Build: " passes.
        assertTrue(db.log.stream().anyMatch(line -> line.matches(".* Build: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")));
        assertFalse(db.logged("Starting the data masking."));

        // The same instance is reused here; runArgs clears the log first, so the checks below see
        // only this second run.
        db.runArgs("--simulate", "--mappingsFile", "missing.json");
        assertTrue(db.logged("The mappings file was not found."));
        assertTrue(db.logged("The run was aborted by errors."));
    }

    @Test
    void theSampleWritesAndReadsBothMappings() {
        String out = stdout(App::main);
        for (String field : new String[] {"\"table\": \"TABLE_2\"", "\"trueValue\": \"Y\"", "\"minimumCharacters\": 10",
            "\"maximumDate\": \"", "\"maximumValue\": 10000.0", "\"scale\": 2", "\"type\": \"SHUFFLE\""}) {
            assertTrue(out.contains(field), field);
        }
        assertTrue(out.contains("Restored is null? false"));
    }

    /**
     * Swaps System.out for a UTF-8 buffer while the code runs and restores the original in
     * finally, so a failing run cannot leave later tests printing into the buffer.
     */
    private static String stdout(Runnable run) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
