/*
 * Converts between Date objects and JSON values. Reading takes either a numeric string of epoch
 * milliseconds or text in the configured SimpleDateFormat pattern, and tries the number first.
 * Writing gives epoch milliseconds as a Long by default, or formatted text when timeInMillisecs is
 * false. The constructor and setFormat keep format and formatter in step, but setFormatter
 * replaces only the formatter, so getFormat may then report a pattern that is no longer used.
 */
package com.syravio.streamline.services.json.converters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.svenson.converter.TypeConverter;

public class DateConverter implements TypeConverter {

    /** Default format string used to parse/render the java.util.Date instances if none is given. */
    public static final String DEFAULT_FORMAT = "MM/dd/yyyy";

    private String format = DEFAULT_FORMAT;
    /**
     * Built from DEFAULT_FORMAT so that it agrees with format until one of them is changed.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_FORMAT);
    private boolean timeInMillisecs = true;

    public DateConverter() {
    }

    public DateConverter(String format) {
        this.format = format;
        formatter = new SimpleDateFormat(format);
    }

    public String getFormat() {
        return format;
    }

    public SimpleDateFormat getFormatter() {
        return formatter;
    }

    public void setFormat(String format) {
        this.format = format;
        formatter = new SimpleDateFormat(format);
    }

    public void setFormatter(SimpleDateFormat formatter) {
        this.formatter = formatter;
    }

    public boolean isTimeInMillisecs() {
        return timeInMillisecs;
    }

    public void setTimeInMillisecs(boolean timeInMillisecs) {
        this.timeInMillisecs = timeInMillisecs;
    }
    
    public Object fromJSON(Object o) {
        // Null or empty input gives null instead of a parse error.
        if (o == null || o.toString().length() == 0) {
            return null;
        }
        try {
            // Any text that Long.parseLong accepts is taken as a timestamp before the formatter is
            // tried, so "1000" means one second after the epoch.
            long l = Long.parseLong(o.toString());
            return new Date(l);
        } catch (NumberFormatException ne) {
            // not a timestamp, fall back to the formatter
        }
        try {
            return formatter.parse(o.toString());
        } catch (ParseException e) {
            // A parse failure reaches the caller as an unchecked IllegalArgumentException that
            // wraps the ParseException.
            throw new IllegalArgumentException(e);
        }
    }

    public Object toJSON(Object o) {
        if (o == null) {
            return null;
        } else {
            // Casts to Date, so any other non-null input throws ClassCastException.
            return timeInMillisecs ?
                    new Long(((Date)o).getTime()) :
                    formatter.format(o);
        }
    }


}
