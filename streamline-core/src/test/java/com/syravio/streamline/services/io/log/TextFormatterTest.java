/*
 * Formats a warning record that has parameters, a source and a thrown exception, and compares the
 * result with the expected text built from the same record.
 */
package com.syravio.streamline.services.io.log;

import static org.junit.Assert.*;

import java.io.*;
import java.text.DateFormat;
import java.util.*;
import java.util.logging.*;
import org.junit.Test;

public class TextFormatterTest {

    @Test
    public void formatsHeaderMessageParametersAndStackTrace() {
        LogRecord r = new LogRecord(Level.WARNING, "Hello {0}");
        r.setParameters(new Object[]{"Bob", null, 7});
        r.setSourceClassName("my.Source");
        r.setSourceMethodName("run");
        IllegalStateException boom = new IllegalStateException("boom");
        r.setThrown(boom);

        String nl = System.lineSeparator();
        StringWriter trace = new StringWriter();
        boom.printStackTrace(new PrintWriter(trace, true));
        String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(r.getMillis()));
        // The expected text is the short date, source class, method and thread id on the header
        // line, then the level and the formatted message followed by each parameter and a space,
        // then the stack trace and a final line separator.
        String expected = date + " my.Source run " + r.getThreadID() + nl
                + "WARNING: Hello Bob Bob null 7 " + nl
                + trace + nl;
        assertEquals(expected, new TextFormatter().format(r));
    }
}
