/*
 * Formats java.util.logging records as plain text: a header line with the record's date, source
 * class, source method and thread id, then a line with the level, the message and its parameters,
 * then any stack trace, and a closing blank line. The date format object is held per instance and
 * reused on every call, and format is synchronized.
 */
package com.syravio.streamline.services.io.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class TextFormatter extends SimpleFormatter {


	static final int BUFFER_SIZE = 200;

	private DateFormat dateFormat = DateFormat.getDateInstance(
			DateFormat.SHORT, Locale.getDefault());

	static final String lineSep = System.getProperty("line.separator");

	public TextFormatter() {
	}

	/**
	 * Format the given log record and return the formatted string.
	 * <p>
	 * 
	 * @param logRecord
	 *            the log record to be formatted.
	 * @return a formatted log record
	 */
	@Override
	public synchronized String format(LogRecord logRecord) {
		StringBuffer buf = new StringBuffer(BUFFER_SIZE);

		if (dateFormat == null) {
			dateFormat = DateFormat.getDateTimeInstance();
		}
		// With the default short date format only the day is printed, not the time of day, so
		// records from the same day share this prefix.
		buf.append(dateFormat.format(new Date(logRecord.getMillis())));
		buf.append(' ');

		buf.append(logRecord.getSourceClassName());
		buf.append(' ');

		buf.append(logRecord.getSourceMethodName());
		buf.append(' ');

		buf.append(logRecord.getThreadID());
		buf.append(lineSep);

		buf.append(logRecord.getLevel());
		buf.append(": ");
		// formatMessage localizes the message and fills its placeholders; each parameter is then
		// appended again below, each followed by one space, even when it has already been placed
		// in the text.
		buf.append(formatMessage(logRecord));
		buf.append(' ');

		Object[] params = logRecord.getParameters();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				buf.append(params[i] + " ");
			}
		}
		buf.append(lineSep);

		Throwable throwable = logRecord.getThrown();
		if (throwable != null) {
			StringWriter sink = new StringWriter();
			// The writer is created with autoflush, so the whole trace is in the StringWriter
			// before it is read.
			throwable.printStackTrace(new PrintWriter(sink, true));
			buf.append(sink.toString());
		}
		// Always appended, so each record ends with an empty line whether or not a throwable was
		// present.
		buf.append(lineSep);

		return buf.toString();
	}
}
