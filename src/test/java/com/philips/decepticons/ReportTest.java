/*
 * Runs the tool on the demo database to fill philips-datamask.log, then has it write HTML and JSON
 * reports of that log and checks their content. It also checks that no report is written without
 * the log, that accented text survives a JVM whose default charset is ISO-8859-1, and that
 * LogParser keeps a stack trace that follows an empty ERROR message away from the entry before it.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.humans.logging.LogParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;

/**
 * The HTML and JSON reports of philips-datamask.log, written in the working directory.
 */
class ReportTest {

    private static final Path LOG = Paths.get("philips-datamask.log");

    @Test
    void reportsShowTheLogEntries() throws Exception {
        DemoDatabase db = new DemoDatabase();
        // These two runs put COMMAND lines into the log, and, through the missing mappings file,
        // an ERROR entry with a FileNotFoundException; the reports are made from these entries.
        db.run("--simulate");
        db.runArgs("--simulate", "--mappingsFile", "missing.json");

        db.runArgs("--generateHtmlReport");
        assertTrue(db.logged("HTML report written to "));
        assertTrue(db.logged("Some lines of the log could not be read into the report."));
        String html = read("philips-datamask.html");
        assertTrue(html.contains("<td>COMMAND</td>"));
        // The message appears twice, once in the cell and once in its CellComment span. The
        // newlines and indentation are matched exactly, so a change to the HTML layout breaks this
        // check.
        assertTrue(html.contains("<td>ERROR</td>\n                <td>DecepticonsApp</td>\n                <td class=\"CellWithComment\">"
                + "The mappings file was not found.\n<span class=\"CellComment\">The mappings file was not found.</span>"));
        assertTrue(html.contains("ALTER SYSTEM ENABLE RESTRICTED SESSION"));

        db.runArgs("--generateJsonReport");
        assertTrue(db.logged("JSON report written to "));
        String json = read("philips-datamask.json");
        // The second argument shows the first 80 characters when the check fails. The timestamp is
        // written as nested objects, with the year under date.
        assertTrue(json.startsWith("[{\"timestamp\":{\"date\":{\"year\":"), json.substring(0, 80));
        assertTrue(json.contains("\"logLevel\":\"COMMAND\",\"message\":\"ALTER SYSTEM ENABLE RESTRICTED SESSION\""));
        assertTrue(json.contains("\"exceptionDetail\":{\"fullClassName\":\"java.io.FileNotFoundException\",\"simpleName\":\"FileNotFoundException\""));
        assertTrue(json.contains("{\"packageName\":\"com.philips.decepticons\",\"className\":\"DecepticonsApp\",\"methodName\":\"validateFile\""));
    }

    @Test
    void withoutTheLogFileNoReportIsWritten() throws Exception {
        DemoDatabase db = new DemoDatabase();
        // log4j, once set up, has created the file; it is gone now
        LogManager.getRootLogger();
        Files.deleteIfExists(LOG);
        try {
            db.runArgs("--generateHtmlReport", "--generateJsonReport");
            assertTrue(db.logged("philips-datamask.log was not found; no report is written."));
        } finally {
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(ReportTest.class.getResource("/log4j.properties"));
        }
    }

    @Test
    void reportsReadTheLogInTheCharsetItIsWrittenIn() throws Exception {
        Path dir = Files.createTempDirectory("datamask");
        // A separate JVM is needed to set file.encoding, the default charset fixed at start-up. It
        // writes its log and report in a temporary directory, and its output is thrown away.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "--add-opens", "java.base/java.time=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), DecepticonsApp.class.getName(),
                "--simulate", "--language", "pt", "--mappingsFile", "missing.json", "--generateJsonReport")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, run.waitFor());
        // The report is read here as UTF-8, so the check passes only if the accented message came
        // through intact.
        assertTrue(read(dir.resolve("philips-datamask.json").toString()).contains("A execução foi abortada por erros."));
    }

    @Test
    void anExceptionAfterAnEmptyMessageIsNotGivenToTheEntryBefore() throws Exception {
        Path log = Files.createTempFile("datamask", ".log");
        Files.write(log, List.of("[2026-12-18 10:00:00,000] 10 [main] INFO  com.philips.decepticons.Executor - Total time: 00:00:01.000",
                "[2026-12-18 10:00:00,001] 11 [main] ERROR com.philips.decepticons.DecepticonsApp - ",
                "java.lang.IllegalStateException: no message", "\tat com.philips.decepticons.DecepticonsApp.main(DecepticonsApp.java:1)"));
        LogParser parser = new LogParser(log.toString(), true);

        parser.parse();

        // Only the INFO line becomes an entry, and it has no exception detail. Two of the three
        // lines after it are counted as unparseable.
        assertEquals(1, parser.getLogMessages().size());
        assertNull(parser.getLogMessages().get(0).getExceptionDetail());
        assertEquals(2, parser.getUnparseableLines().size());
    }

    private static String read(String file) throws Exception {
        // Always decodes as UTF-8, whatever the platform's default charset is.
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
