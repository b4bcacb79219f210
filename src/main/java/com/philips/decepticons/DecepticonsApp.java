/*
 * Entry point that turns command-line arguments into a Configuration, checks the input files,
 * loads the attribute mappings from JSON, validates them against the structure and passes the
 * remaining mappings to Executor. main runs the sequence: log tool info, parse the arguments with
 * CommandLineOptions, then print help, stop early for a lone version or report flag, or run
 * createConfig, validateConfigs and execute in that order. Any exception in that sequence is
 * logged and ends the run without being rethrown. Report generation comes last, outside that error
 * handling, so an HTML or JSON report is still written from the log file after a failed run.
 */
package com.philips.decepticons;

import static com.philips.decepticons.CommandLineOptions.*;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.utils.ExecutionException;
import com.philips.decepticons.utils.IgnoreJson;
import com.philips.decepticons.utils.NotFoundObjectAction;
import com.philips.decepticons.utils.ToolInfo;
import com.philips.decepticons.validation.StructureValidator;
import com.philips.decepticons.validation.ValidationException;
import com.philips.decepticons.validation.ValidationResultLevel;
import com.philips.humans.logging.LogParser;
import com.philips.humans.logging.ReportHtml;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.JsonLoader;
import com.philips.humans.utils.HumansUtil;
import com.philips.humans.utils.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class including main method and task selection.
 */
public final class DecepticonsApp {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecepticonsApp.class);

    /**
     * Call for JAR execution.
     */
    private static final String COMMAND_LINE_CALL = String.format("java %s [%s|%s] [%s]...",
            DecepticonsApp.class.getName(), APPLY, SIMULATE, Messages.getMessage("OPTIONS"));

    private DecepticonsApp() {
    }

    /**
     * The main method.
     *
     * @param args command line arguments
     */
    public static void main(String... args) {
        // Declared outside the try so the report step at the end still sees these flags after a
        // failure; they stay false if parsing itself throws.
        boolean generateHtmlReportOption = false;
        boolean generateJsonReportOption = false;

        // Loading tool info is best effort: a failure only logs a warning and the run continues.
        try {
            ToolInfo toolInfo = ToolInfo.getToolInfo();

            LOGGER.info(String.format(Messages.getMessage("load.toolVersion"), toolInfo.getVersion()));
            LOGGER.info(String.format(Messages.getMessage("load.toolBuild"), toolInfo.getBuild()));
        } catch (ExecutionException e) {
            // An ExecutionException logs its message only, while any other exception also logs its
            // stack trace.
            LOGGER.warn(e.getMessage());
        } catch (Exception e) {
            LOGGER.warn(String.format(Messages.getMessage("load.error.loadInfoEx"), e.getMessage()), e);
        }

        Options options = createOptions();
        CommandLineParser parser = new BasicParser();
        try {
            CommandLine cmd = parser.parse(options, args);

            generateHtmlReportOption = cmd.hasOption(GENERATE_HTML_REPORT);
            generateJsonReportOption = cmd.hasOption(GENERATE_JSON_REPORT);
            boolean showVersion = cmd.hasOption(VERSION);

            // Skips the run when exactly one option was given and it is version or a report flag.
            // '--version' alone leaves just the version logged above, and '--generateHtmlReport'
            // alone goes straight to building a report from an existing log. '--version --apply'
            // counts as two options, so the run goes ahead.
            if (cmd.getOptions().length != 1 || (!showVersion && !generateHtmlReportOption
                    && !generateJsonReportOption)) {
                LOGGER.info(Messages.getMessage("load.start"));
                LOGGER.info(String.format(Messages.getMessage("load.currentTime"), ZonedDateTime.now()
                        .format(DateTimeFormatter.ofPattern("MMM dd, yyyy - HH:mm:ss '['VV']'"))));

                // Help is printed when asked for, and also when neither apply nor simulate is
                // present, so '--verbose' alone prints help and does nothing else.
                if (cmd.hasOption(HELP) || (!cmd.hasOption(APPLY) && !cmd.hasOption(SIMULATE))) {
                    HelpFormatter help = new HelpFormatter();
                    help.printHelp(COMMAND_LINE_CALL, options);
                } else {
                    // The order matters: createConfig also applies the language and logger
                    // settings, and validateConfigs rejects missing or unreadable files before
                    // execute opens them.
                    Configuration config = createConfig(cmd);

                    validateConfigs(config);
                    execute(config);
                }
            }
        } catch (Exception e) { // NOSONAR
            LOGGER.error(e.getMessage(), e);
            LOGGER.error(Messages.getMessage("finish.abortedErrors"));
        }

        // Runs after the try, so a report can still be built from the log of a run that has just
        // failed.
        if (generateHtmlReportOption || generateJsonReportOption) {
            generateReport(generateHtmlReportOption, generateJsonReportOption);
        }
    }

    /**
     * Start transformation and dump execution.
     *
     * @param configuration configuration
     * @throws ValidationException some validation problem occurred
     * @throws IOException         cannot find mappings file
     */
    private static void execute(Configuration configuration) throws IOException, ValidationException {
        if (configuration.isApply()) {
            LOGGER.info(Messages.getMessage("load.applyMode"));
        } else {
            LOGGER.info(Messages.getMessage("load.simulateMode"));
        }

        List<AttributeMapping> mappings = loadMappings(configuration);
        // Counts attributes, not mapping entries: two AttributeMappings holding 3 and 4 attributes
        // give 7.
        final long mappingsSize = mappings.stream().mapToLong(e -> e.getMappings().size()).sum();
        LOGGER.info(Messages.getMessageFmt("load.mappingsLoaded", mappingsSize));

        LOGGER.info(Messages.getMessage("load.runningMetadataValidation"));

        StructureValidator validator = new StructureValidator();
        // logResult runs before any fail threshold is applied, so the findings are logged even
        // when the run then stops.
        validator.validate(configuration, mappings);
        validator.logResult();

        // The levels are a threshold: errors stop the run at every level, WARNING stops on warnings
        // too, and INFO on warnings and infos as well.
        if (validator.hasErrors()) {
            throw new ValidationException(Messages.getMessage("validation.error.failure.error"));
        }

        if (ValidationResultLevel.WARNING.equals(configuration.getFailOnLevel()) && validator.hasWarnings()) {
            throw new ValidationException(Messages.getMessage("validation.error.failure.warning"));
        }

        if (ValidationResultLevel.INFO.equals(configuration.getFailOnLevel())
                && (validator.hasWarnings() || validator.hasInfos())) {
            throw new ValidationException(Messages.getMessage("validation.error.failure.info"));
        }

        // Keeps an AttributeMapping only when it is valid itself and has at least one valid
        // attribute; a kept mapping still carries its invalid attributes, which the count below
        // leaves out.
        final List<AttributeMapping> validMappings = mappings.stream()
                .filter(a -> a.getMappings().stream().anyMatch(AttributeInfo::isValid))
                .filter(AttributeMapping::isValid)
                .collect(Collectors.toList());
        // Example: A has 2 attributes but is itself invalid, B has 2 with one invalid, and C has 2
        // valid, for 6 in total. B and C are kept, 3 valid attributes are counted, and 6 - 3 = 3
        // is logged as the rest.
        final long validMappingsSize = validMappings.stream()
                .mapToLong(e -> e.getMappings().stream().filter(AttributeInfo::isValid).count()).sum();
        LOGGER.info(String.format(Messages.getMessage("load.validMappingsCount"), validMappingsSize,
                mappingsSize - validMappingsSize));

        // Executor receives only the filtered list.
        Executor executor = new Executor();
        executor.run(configuration, validMappings);
    }

    private static List<AttributeMapping> loadMappings(Configuration configuration) throws IOException {
        // Both resources are closed in reverse order even if loading throws. The reader decodes
        // with the encoding that createConfig took from --fileEncoding, from -D fileEncoding or
        // from the default.
        try (FileInputStream fileInputStream = new FileInputStream(configuration.getMappingsFile())) {
            try (Reader reader = new InputStreamReader(fileInputStream, configuration.getFileEncoding())) {
                List<AttributeMapping> mappings = new JsonLoader().fromReader(reader).load();
                // A null result from the loader becomes an empty list, so execute can still stream
                // over it and report 0 mappings.
                return null == mappings ? Collections.emptyList() : mappings;
            }
        }
    }

    private static Configuration createConfig(CommandLine commandLine) throws IllegalArgumentException {
        Configuration config = new Configuration();

        // Handled first, before any other message in this method is looked up.
        if (commandLine.hasOption(LANGUAGE)) {
            String language = commandLine.getOptionValue(LANGUAGE);
            LOGGER.info(String.format(Messages.getMessage("load.language.change"), language));
            Messages.changeLanguage(language);
        }

        // Apply mode always turns validateOnly off and ignores skipConstraintsLoading and
        // skipData; passing validateOnly together with apply only logs a warning.
        if (commandLine.hasOption(APPLY)) {
            config.applyChanges()
                    .withValidateOnlyOption(false);

            if (commandLine.hasOption(VALIDATE_ONLY)) {
                LOGGER.warn(Messages.getMessage("config.validate.compatibility.warning"));
            }
        } else {
            // Only simulate mode honours validateOnly, skipConstraintsLoading and skipData.
            config.simulate()
                    .withValidateOnlyOption(commandLine.hasOption(VALIDATE_ONLY))
                    .withSkipConstraintsLoading(commandLine.hasOption(SKIP_CONSTRAINTS_LOADING))
                    .withSkipData(commandLine.hasOption(SKIP_DATA));
        }

        // Paths are used as given, and a relative path resolves against the working directory;
        // validateConfigs checks them later.
        config.withMappingsFile(
                commandLine.hasOption(MAPPINGS_FILE) ? commandLine.getOptionValue(MAPPINGS_FILE)
                        : Configuration.DEFAULT_MAPPINGS_FILE);
        config.withSettingsFile(
                commandLine.hasOption(SETTINGS_FILE) ? commandLine.getOptionValue(SETTINGS_FILE)
                        : Configuration.DEFAULT_SETTINGS_FILE);

        // Not caught here: a value that does not exactly match a level name, such as 'warning',
        // makes valueOf throw IllegalArgumentException and aborts the run, whereas bad not-found
        // actions below only warn.
        config.setFailOnLevel(
                commandLine.hasOption(FAIL_ON_LEVEL) ? ValidationResultLevel.valueOf(commandLine.getOptionValue(
                        FAIL_ON_LEVEL)) : ValidationResultLevel.ERROR);

        if (commandLine.hasOption(VERBOSE)) {
            config.verbose();
        }

        config.withExecutePostTasksOnError(commandLine.hasOption(EXECUTE_POST_TASKS_ON_ERROR))
                .withLogTablesSummary(commandLine.hasOption(LOG_TABLES_SUMMARY));

        loadFileEncoding(commandLine, config);
        loadProgressPrint(commandLine, config);
        loadNotFoundTableAction(commandLine, config);
        loadNotFoundColumnAction(commandLine, config);
        config.withForce(commandLine.hasOption(FORCE));
        config.withShowConnections(commandLine.hasOption(SHOW_CONNECTIONS));
        config.withLogFullSQL(commandLine.hasOption(LOG_FULL_SQL));
        config.withLogSQLToConsole(commandLine.hasOption(LOG_SQL_TO_CONSOLE));
        // Without the option, the config's current block size is written back unchanged; an
        // invalid value throws and ends the run.
        config.setBlockSize(commandLine.hasOption(BLOCK_SIZE)
                ? getBlockSize(commandLine.getOptionValue(BLOCK_SIZE))
                : config.getBlockSize());

        // Runs last so it sees the final logSQLToConsole setting.
        setupLoggers(config);

        return config;
    }

    /**
     * Validates block size value.
     *
     * @param arg the value to be checked
     * @return block size value
     * @throws IllegalArgumentException if the provided input has invalid syntax or represents non-positive integer
     */
    private static int getBlockSize(String arg) throws IllegalArgumentException {
        try {
            // Example: '500' returns 500, while '0', '-3', 'abc' and a value too large for an int
            // all end in the same IllegalArgumentException. The non-positive case is thrown as
            // NumberFormatException so it shares the catch below.
            final int blockSize = Integer.parseInt(arg);
            if (blockSize <= 0) {
                throw new NumberFormatException();
            }
            return blockSize;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(Messages.getMessage("validation.error.blockSize"), arg));
        }
    }

    /**
     * Setups log4j loggers depending on the provided parameters.
     *
     * @param config the configuration parameters
     */
    private static void setupLoggers(Configuration config) {
        // Unless SQL logging to the console was requested, the COMMAND and PARAMS log4j loggers
        // lose their appender named stdout; this changes global logging state for the rest of the
        // process and is not undone.
        if (!config.isLogSQLToConsole()) {
            LogManager.getLogger("COMMAND").removeAppender("stdout");
            LogManager.getLogger("PARAMS").removeAppender("stdout");
        }
    }

    private static void loadFileEncoding(CommandLine commandLine, Configuration configuration) {
        // --fileEncoding takes precedence; otherwise a -D fileEncoding property is used. If -D is
        // given only for other keys, a warning is logged, and with no -D at all the default stays
        // without any message.
        if (!commandLine.hasOption(FILE_ENCODING)) {
            Properties props = commandLine.getOptionProperties("D");
            if (!props.isEmpty()) {
                String encoding = props.getProperty(FILE_ENCODING);
                if (!HumansUtil.isBlank(encoding)) {
                    configuration.withFileEncoding(encoding);
                } else {
                    LOGGER.warn(String.format(Messages.getMessage("config.file.noEncoding"),
                            Configuration.DEFAULT_ENCODING));
                }
            }
        } else {
            configuration.withFileEncoding(commandLine.getOptionValue(FILE_ENCODING));
        }
    }

    private static void loadProgressPrint(CommandLine commandLine, Configuration configuration) {
        if (commandLine.hasOption(PROGRESS_PRINT)) {
            try {
                int progress = Integer.parseInt(commandLine.getOptionValue(PROGRESS_PRINT));
                // The accepted range is 1 to 100 inclusive: '25' is stored, '0' or '150' logs the
                // bounds warning, and 'x' logs the invalid-value warning; every rejected value
                // leaves the configuration default in place.
                if (progress > 0 && progress <= 100) {
                    configuration.withProgressPrint(progress);
                } else {
                    LOGGER.warn(String.format(Messages.getMessage("config.progressPrint.invalidBounds"), progress,
                            Configuration.DEFAULT_PROGRESS_PRINT));
                }
            } catch (NumberFormatException e) {
                LOGGER.warn(String.format(Messages.getMessage("config.progressPrint.invalidValue"),
                        commandLine.getOptionValue(PROGRESS_PRINT), Configuration.DEFAULT_PROGRESS_PRINT));
            }
        }
    }

    private static void loadNotFoundTableAction(CommandLine commandLine, Configuration configuration) {
        if (commandLine.hasOption(NOT_FOUND_TABLE)) {
            try {
                // An unknown action name makes valueOf throw IllegalArgumentException, which is
                // caught here, so the run continues with the default table action after a warning.
                NotFoundObjectAction action = NotFoundObjectAction.valueOf(commandLine.getOptionValue(NOT_FOUND_TABLE));
                configuration.withNotFoundTableAction(action);
            } catch (IllegalArgumentException e) {
                LOGGER.warn(String.format(Messages.getMessage("config.notFoundTableAction.invalid"),
                        Configuration.DEFAULT_TABLE_ACTION));
            }
        }
    }

    private static void loadNotFoundColumnAction(CommandLine commandLine, Configuration configuration) {
        if (commandLine.hasOption(NOT_FOUND_COLUMN)) {
            try {
                NotFoundObjectAction action =
                        NotFoundObjectAction.valueOf(commandLine.getOptionValue(NOT_FOUND_COLUMN));
                configuration.withNotFoundColumnAction(action);
            } catch (IllegalArgumentException e) {
                LOGGER.warn(String.format(Messages.getMessage("config.notFoundColumnAction.invalid"),
                        Configuration.DEFAULT_COLUMN_ACTION));
            }
        }
    }

    /**
     * Both files must pass before execute runs; the mappings file is checked first, so its error
     * is the one reported when both are bad.
     */
    private static void validateConfigs(Configuration configuration)
            throws FileNotFoundException, IllegalArgumentException {
        validateFile(configuration.getMappingsFile(), "mappings");
        validateFile(configuration.getSettingsFile(), "settings");
    }

    private static void validateFile(String path, String fileDescKey) throws FileNotFoundException,
            IllegalArgumentException {
        // The checks run in order (exists, is a regular file, is readable), so a directory path
        // fails the second check, not the first. fileDescKey only says in the message which file
        // is meant.
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(Messages.getMessageFmtKey("config.file.notFound", fileDescKey));
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException(Messages.getMessageFmtKey("config.file.notFile", fileDescKey));
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException(Messages.getMessageFmtKey("config.file.notReadable", fileDescKey));
        }
    }

    private static void saveReportFile(String fileName, String fileContent, String messageKey,
                                       String errorMessageKey) {
        // Any existing file with that name is replaced, and the content is always written as
        // UTF-8, whatever charset the log was read with.
        File reportFile = new File(fileName);
        try (FileOutputStream fos = new FileOutputStream(reportFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter writer = new BufferedWriter(osw)) {
            writer.write(fileContent);
            writer.flush();
            LOGGER.info(String.format(Messages.getMessage(messageKey), reportFile.getAbsolutePath()));
        } catch (IOException e) {
            // Write failures are logged, not rethrown, so one failed report does not prevent the
            // other.
            LOGGER.info(String.format(Messages.getMessage(errorMessageKey), e.getMessage()), e);
        }
    }

    private static void generateReport(boolean html, boolean json) {
        // Reads the log file from the working directory using the platform default charset; if the
        // file is absent, nothing is generated and only a note is logged.
        File logFile = new File("philips-datamask.log");

        if (logFile.exists()) {
            try {
                // Parsed once and shared by both report formats.
                LogParser parser = new LogParser(logFile.getAbsolutePath(), true, Charset.defaultCharset().name());
                parser.parse();

                if (html) {
                    saveReportFile("philips-datamask.html", new ReportHtml(parser.getLogMessages()).getHtmlReport(),
                            "process.info.logFile.html.report", "process.error.logReport.html.generation");
                }

                if (json) {
                    saveReportFile("philips-datamask.json", new GsonBuilder()
                                    .setExclusionStrategies(new LogJsonExclusionStrategy()).create()
                                    .toJson(parser.getLogMessages()),
                            "process.info.logFile.json.report", "process.error.logReport.json.generation");
                }

                // Unparseable log lines do not stop the reports; after writing them, only a note
                // is logged.
                if (!parser.getUnparseableLines().isEmpty()) {
                    LOGGER.info(Messages.getMessage("process.info.logFile.unparseable"));
                }
            } catch (IOException e) {
                LOGGER.info(String.format(Messages.getMessage("process.error.logReport.generation"), e.getMessage()),
                        e);
            }
        } else {
            LOGGER.info(Messages.getMessage("process.info.logFile.notFound"));
        }
    }

    /**
     * Used only for the JSON report: Gson leaves out every field that carries IgnoreJson and never
     * excludes a whole class.
     */
    private static final class LogJsonExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(IgnoreJson.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
