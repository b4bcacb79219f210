package com.philips.humans.logging;

import com.philips.humans.utils.HumansUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a log file into sorted LogMessage entries. Lines that fit no pattern are kept separately,
 * in file order.
 */
public final class LogParser {

	private static final String TIMESTAMP_REGEX = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{1,2}:[0-9]{2}:[0-9]{2},[0-9]{1,3}";
	private static final String NUMBER_REGEX = "[0-9]+";
	private static final String BLANK_REGEX = "[ \t]*";
	/**
	 * Groups: whole name, last package segment with its dot, simple class name. Callers rely on
	 * this count when numbering groups.
	 */
	private static final String FULLCLASS_REGEX = "([a-zA-Z]+[.])+([a-zA-Z]+)";
	private static final String THREADNAME_REGEX = "[a-zA-Z]+";
	private static final String LEVEL_REGEX = "INFO|WARN|ERROR|DEBUG";
	/**
	 * Group 1 is the package with its trailing dot, for example "com.foo." for "at
	 * com.foo.Bar.run(Bar.java:12)". Classes containing '$' and packages containing digits do not
	 * match.
	 */
	private static final String STACKELEMENT_REGEX = "[ \\t]*at[ \\t]*(([a-zA-Z]+[.])+)([a-zA-Z0-9]+)[.]([a-zA-Z0-9]+)\\(([a-zA-Z0-9]+)[.]java:([0-9]+)\\)";

	private final List<LogMessage> logMessages;
	private final List<String> unparseableLines;
	private Pattern logLinePattern;
	private Pattern commandPattern;
	private Pattern rootExceptionPattern;
	private Pattern stackElementPattern;
	private DateTimeFormatter timestampFormatter;
	
	private final String filePath;
	private final boolean filterEmptyMessages;
	private final String fileEncoding;

	public LogParser(String filePath, boolean filterEmptyMessages) {
		this(filePath, filterEmptyMessages, "UTF-8");
	}

	public LogParser(String filePath, boolean filterEmptyMessages, String fileEncoding) {
		this.logMessages = new ArrayList<>();
		this.unparseableLines = new ArrayList<>();

		this.filePath = filePath;
		this.filterEmptyMessages = filterEmptyMessages;
		this.fileEncoding = fileEncoding;
	}

	public void parse() throws IOException {
		// Each call starts over, so reusing a parser never mixes the results of two runs.
		logMessages.clear();
		unparseableLines.clear();
		
		// reading file
		File file = new File(filePath);
		if (file.exists()) {
			List<String> lines = readFile(file);
			
			// starting regular expression patterns
			startPatterns();
			
			// processing lines
			processLines(lines);
			
			// sorting messages
			Collections.sort(logMessages);
		} else {
			// the file does not exist!
			throw new FileNotFoundException();
		}
	}

	public List<LogMessage> getLogMessages() {
		return Collections.unmodifiableList(logMessages);
	}

	public List<String> getUnparseableLines() {
		return Collections.unmodifiableList(unparseableLines);
	}

	private List<String> readFile(File file) throws IOException {
		try (FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis, this.fileEncoding);
				BufferedReader reader = new BufferedReader(isr)) {
			List<String> lines = new ArrayList<>();
			String line = reader.readLine();
			while (line != null) {
				// Blank lines are dropped before matching, so they never reach unparseableLines.
				if (!HumansUtil.isBlank(line)) {
					lines.add(new String(line.getBytes("UTF-8"), "UTF-8"));
				}
				line = reader.readLine();
			}
			return lines;
		}
	}
	
	private void startPatterns() {
		// Groups: 1 timestamp, 2 running time, 3 thread, 4 level, 5 full class, 6 last package
		// segment, 7 simple class, 8 message.
		logLinePattern = Pattern.compile(String.format("^\\[(%s)\\]%s(%s)%s\\[(%s)\\]%s(%s)%s(%s) - (.*)$",
			TIMESTAMP_REGEX, BLANK_REGEX, NUMBER_REGEX, BLANK_REGEX, THREADNAME_REGEX, BLANK_REGEX, LEVEL_REGEX, BLANK_REGEX, FULLCLASS_REGEX));
		// The greedy simple-name group gives back the literal "Exception", which parseExceptionDetail
		// puts back. For "java.io.FileNotFoundException: x", group 3 is "FileNotFound" and group 4
		// is "x".
		rootExceptionPattern = Pattern.compile(String.format("^(%sException): (.*)$", FULLCLASS_REGEX));
		stackElementPattern = Pattern.compile(STACKELEMENT_REGEX);
		// Groups: 1 timestamp, 2 running time, 3 thread, 4 level (ignored), 5 message. "COMMAND:"
		// has no dot, so these lines never match the log line pattern checked first.
		commandPattern = Pattern.compile(String.format("^\\[(%s)\\]%s(%s)%s\\[(%s)\\]%s(%s)%sCOMMAND:%s-%s(.*)$",
				TIMESTAMP_REGEX, BLANK_REGEX, NUMBER_REGEX, BLANK_REGEX, THREADNAME_REGEX, BLANK_REGEX, LEVEL_REGEX, BLANK_REGEX, BLANK_REGEX, BLANK_REGEX));
		timestampFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss,SSS");
	}
	
	private void processLines(List<String> lines) {
		// the last log entry and exception detail, to attach following exception and stack trace lines
		LogMessage lastLog = null;
		ExceptionDetail lastDetail = null;
		
		// iterating lines
		while (!lines.isEmpty()) {
			// Lines are consumed from the front, so the caller's list is empty afterwards.
			String line = lines.remove(0);
			
			// first trying to match line to the regular log line pattern
			Matcher matcher = logLinePattern.matcher(line);
			// Pattern order matters. A regular log line must be tried before the command pattern,
			// and stack lines only count after an exception line.
			if (matcher.matches()) {
				LogMessage logMessage = parseLogMessage(matcher);
				// A filtered empty message ends the previous entry too, so what follows it is not
				// attached there.
				lastLog = logMessage;
				lastDetail = null; // a new message is added
				if (logMessage != null) {
					logMessages.add(logMessage);
				}
				continue;
			} 
			
			// next trying to match on exception pattern
			matcher = rootExceptionPattern.matcher(line);
			if (matcher.matches()) {
				// An exception line with no open entry, including a second exception after the
				// first, is unparseable.
				if (lastLog != null) {
					ExceptionDetail detail = parseExceptionDetail(matcher);
					lastLog.setExceptionDetail(detail);
					lastDetail = detail;
					lastLog = null; // an Exception detail is the end of an log entry
					continue;
				} else {
					unparseableLines.add(line);
					continue;
				}
			}
			
			// next trying to match on stacktrace element pattern
			matcher = stackElementPattern.matcher(line);
			// A stack line seen before any exception line falls through and usually ends up
			// unparseable.
			if (matcher.matches() && lastDetail != null) {
				lastDetail.addStackTraceElement(parseStackTraceElement(matcher));
				continue;
			}
			
			// next trying to match on command log pattern
			matcher = commandPattern.matcher(line);
			if (matcher.matches()) {
				LogMessage logMessage = parseCommandLog(matcher);
				lastDetail = null;
				lastLog = null;
				if (logMessage != null) {
					logMessages.add(logMessage);
				}
				continue;
			}
			
			// it is not matched in any pattern -> adding to unparseable lines
			unparseableLines.add(line);
		}
	}

	private LogMessage parseLogMessage(Matcher matcher) {
		String message = matcher.group(8);
		if (filterEmptyMessages && HumansUtil.isBlank(message)) {
			return null; // the message is empty: does not need to be parsed 
		}
		LogMessage logMessage = new LogMessage();
		// The timestamp text must fit the formatter exactly, or parsing throws and aborts the
		// whole run.
		logMessage.setTimestamp(LocalDateTime.parse(matcher.group(1), timestampFormatter));
		logMessage.setRunningTime(Long.parseLong(matcher.group(2)));
		logMessage.setThreadName(matcher.group(3));
		logMessage.setLogLevel(LogLevel.valueOf(matcher.group(4)));
		logMessage.setFullClassName(matcher.group(5));
		logMessage.setClassName(matcher.group(7));
		logMessage.setMessage(message);
		return logMessage;
	}

	private LogMessage parseCommandLog(Matcher matcher) {
		// Command entries carry no class names. Their class fields stay null and show as empty
		// cells in the report.
		String message = matcher.group(5);
		if (filterEmptyMessages && HumansUtil.isBlank(message)) {
			return null; // the message is empty: does not need to be parsed 
		}
		LogMessage logMessage = new LogMessage();
		logMessage.setTimestamp(LocalDateTime.parse(matcher.group(1), timestampFormatter));
		logMessage.setRunningTime(Long.parseLong(matcher.group(2)));
		logMessage.setThreadName(matcher.group(3));
		logMessage.setLogLevel(LogLevel.COMMAND);
		logMessage.setMessage(message);
		return logMessage;
	}

	private ExceptionDetail parseExceptionDetail(Matcher matcher) {
		ExceptionDetail detail = new ExceptionDetail();
		detail.setFullClassName(matcher.group(1));
		detail.setSimpleName(matcher.group(3) + "Exception");
		detail.setMessage(matcher.group(4));
		return detail;
	}

	private StackTraceElement parseStackTraceElement(Matcher matcher) {
		StackTraceElement element = new StackTraceElement();
		String packageName = matcher.group(1);
		// Strips the trailing dot: "com.foo." becomes "com.foo".
		element.setPackageName(packageName.substring(0, packageName.lastIndexOf('.')));
		element.setClassName(matcher.group(3));
		element.setMethodName(matcher.group(4));
		element.setFileName(matcher.group(5));
		// The pattern allows only digits, but a value beyond the int range still throws.
		element.setLine(Integer.parseInt(matcher.group(6)));
		return element;
	}

}
