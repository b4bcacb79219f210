/*
 * Renders a list of log messages as a standalone HTML page: a head with inline CSS, then a table
 * with one row per message in list order. getHtmlReport concatenates makeHeader and makeBody, and
 * makeBody writes the header row and then calls makeTableRow for each message. The list passed in
 * is stored as given and read only when getHtmlReport is called.
 */
package com.philips.humans.logging;

import java.time.format.DateTimeFormatter;
import java.util.List;

public class ReportHtml {
	
	private final List<LogMessage> messages;
	private final DateTimeFormatter dateTimeFormatter;
	
	public ReportHtml(List<LogMessage> messages) {
		// Stored as given, so changes made to the list before getHtmlReport show up in the report.
		this.messages = messages;
		// Same pattern as LogMessage.toString, with a comma before the milliseconds.
		this.dateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss,SSS");
	}

	public String getHtmlReport() {
		return "<html>\n"
				+ makeHeader()
				+ makeBody()
				+ "</html>\n";
	}
	
	private String makeHeader() {
		return "    <head>\n"
				+ "        <title>Northwind Data Mask Log Result</title>\n"
				+ "        <meta charset=\"UTF-8\">\n"
				+ makeCssHeader()
				+ "    </head>\n";
	}
	
	private String makeBody() {
		StringBuilder builder = new StringBuilder();
		
		builder
		.append("    <body>\n")
		.append("        <table id=\"ResultTable\">\n")
		.append(makeTableHeader("Timestamp", "Elapsed time", "Level", "Class", "Message"));
		
		for (LogMessage logMessage : messages) {
			builder.append(makeTableRow(logMessage));
		}
		
		builder
		.append("        </table>\n")
		.append("    </body>\n");
		
		return builder.toString();
	}
	
	private String makeTableHeader(String ... headers) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("            <tr>\n");
		// One th cell per argument, in the order given.
		for (String header : headers) {
			builder.append("                <th>").append(header).append("</th>\n");
		}
		builder.append("            </tr>\n");
		
		return builder.toString();
	}
	
	private String makeTableRow(LogMessage logMessage) {
		StringBuilder builder = new StringBuilder();
		
		// Every message needs a timestamp here, since DateTimeFormatter.format throws
		// NullPointerException on null.
		builder
		.append("            <tr>\n")
		.append("                <td style=\"white-space:nowrap;\">").append(dateTimeFormatter.format(logMessage.getTimestamp())).append("</td>\n")
		.append("                <td>").append(logMessage.getRunningTime()).append("</td>\n")
		.append("                <td>").append(logMessage.getLogLevel()).append("</td>\n")
		.append("                <td>");
	    // The class cell stays empty when no class name is set; LogParser leaves it unset for
	    // COMMAND entries.
	    if (logMessage.getClassName() != null) {
	    	builder.append(escapeHtml(logMessage.getClassName()));
	    }
	    builder
	    .append("</td>\n")
	    .append("                <td");
	    // Without an exception the cell shows the log text; with one, it shows the exception
	    // message, and the log text moves into a span that the CSS reveals only on hover.
	    if (logMessage.getExceptionDetail() == null) {
	    	builder.append('>').append(escapeHtml(logMessage.getMessage()));
	    } else {
	    	builder
	    	.append(" class=\"CellWithComment\">")
	    	.append(escapeHtml(logMessage.getExceptionDetail().getMessage())).append('\n')
	    	.append("<span class=\"CellComment\">")
	    	.append(escapeHtml(logMessage.getMessage()))
			.append("</span>\n");
	    }
	    builder	
	    .append("</td>\n")
	    .append("            </tr>\n");
		
		return builder.toString();
	}
	
	// escapes log text so it is shown as text and not interpreted as markup
	private static String escapeHtml(String text) {
		// Null passes through, and StringBuilder.append then writes the text null into the cell.
		if (text == null) {
			return null;
		}
		// Sized to the input length as a start; each escaped character grows it, e.g. a<b becomes
		// a&lt;b, three characters to six.
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Hover rules show the CellComment span inside a CellWithComment cell; odd rows get a light
	 * tint that darkens on hover.
	 */
	private String makeCssHeader() {
		return "    <style>\n" + 
		        "        #ResultTable{ border-style:solid; border-color:darkgray; border-width:2px; border-collapse: collapse; }\n" + 
		        "        #ResultTable td{ border-style:solid; border-color:darkgray; border-width:1px; padding:3px; }\n" + 
		        "        .CellWithComment{ position:relative; }\n" + 
		        "        .CellComment{ display:none; position:absolute; z-index:100; border:1px; background-color:white; border-style:solid; border-width:1px; border-color:red; padding:3px; color:red; top:20px; left:20px; }\n" + 
		        "        .CellWithComment:hover span.CellComment{ display:block; }\n" + 
		        "        tr:hover { background-color:rgba(0,0,0,.075); } " + 
				"        tr:nth-of-type(odd) { background-color: rgba(50,50,255,.05); } " + 
		        "        tr:nth-of-type(odd):hover { background-color: rgba(0,0,0,.15); } " + 
		        "    </style>\n";
	}

}
