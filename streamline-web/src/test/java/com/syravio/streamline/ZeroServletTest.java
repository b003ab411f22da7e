/*
 * Checks what ZeroServlet prints from main and how its init fails. The first two tests swap
 * System.out for a buffer, run main and read back the three lines it prints. The second test also
 * changes the default time zone and locale, and every swap is undone in a finally block so later
 * tests in the same JVM see the old defaults. The third test hands init an inline ServletConfig
 * that names a validator class which cannot be loaded.
 */
package com.syravio.streamline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.Test;

public class ZeroServletTest {

    @Test
    public void mainPrintsNowTodayAtSevenAndThatMovedOffTheWeekend() throws Exception {
        // The real stream is kept so that the finally block can restore it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ZeroServlet.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so both \n and \r\n output split the same way; trim drops the
        // trailing break so that exactly three lines are expected.
        String[] lines = captured.toString().trim().split("\\R");
        assertEquals(3, lines.length);
        // The pattern has the shape of Date.toString, which always writes English day and month
        // names, so the parser is pinned to Locale.US.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date now = format.parse(lines[0]), seven = format.parse(lines[1]), moved = format.parse(lines[2]);

        // expected is the first line's day with the clock set to 07:00:00.000 in the default zone,
        // and the second line must equal it exactly.
        Calendar expected = Calendar.getInstance();
        expected.setTime(now);
        expected.set(Calendar.HOUR_OF_DAY, 7);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTime(), seven);

        Calendar third = Calendar.getInstance();
        third.setTime(moved);
        // The weekday of the 07:00 time picks the check: on Saturday or Sunday the third line must
        // be a later Monday at hour 7, and on any other day it must equal the second line.
        int day = expected.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            assertEquals(Calendar.MONDAY, third.get(Calendar.DAY_OF_WEEK));
            assertTrue(moved.after(seven));
            assertEquals(7, third.get(Calendar.HOUR_OF_DAY));
        } else {
            assertEquals(seven, moved);
        }
    }

    @Test
    public void mainMovesASundayToTheMondayAfter() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // now is read before the calendar moves, so the later difference is the zone offset. With
        // Calendar.SUNDAY as 1, a Wednesday (4) gives (1 + 7 - 4) % 7 = 4 days ahead, and a Sunday
        // gives 0.
        long now = utc.getTimeInMillis();
        // noon of the next Sunday; a zone that far ahead of UTC makes it that time now
        utc.add(Calendar.DATE, (Calendar.SUNDAY + 7 - utc.get(Calendar.DAY_OF_WEEK)) % 7);
        utc.set(Calendar.HOUR_OF_DAY, 12);
        // These defaults are JVM-wide, so they are saved here and put back in finally.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // The offset is the gap in milliseconds between now and that Sunday noon, which is
            // under a week and so fits in an int.
            TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "Sunday"));
            Locale.setDefault(Locale.US);
            System.setOut(new PrintStream(captured, true));
            ZeroServlet.main(new String[0]);
            // monday is computed in the new default zone as the day after the local Sunday at
            // 07:00:00.000, and its toString must match the third printed line.
            Calendar monday = Calendar.getInstance();
            monday.add(Calendar.DATE, 1);
            monday.set(Calendar.HOUR_OF_DAY, 7);
            monday.set(Calendar.MINUTE, 0);
            monday.set(Calendar.SECOND, 0);
            monday.set(Calendar.MILLISECOND, 0);
            assertEquals(monday.getTime().toString(), captured.toString().trim().split("\\R")[2]);
        } finally {
            System.setOut(out);
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void namesTheSessionValidatorWhenItCannotBeBuilt() {
        // init must reject this class name with a ServletException whose message mentions
        // SessionValidator.
        Map<String, String> init = Map.of("ssoRequired", "true", "sessionValidator", "no.such.Validator");
        ServletConfig config = new ServletConfig() {
            public String getServletName() { return "zero"; }
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) { return init.get(name); }
            public Enumeration<String> getInitParameterNames() { return Collections.enumeration(init.keySet()); }
        };
        try {
            new ZeroServlet() {}.init(config);
            fail("init succeeded");
        } catch (ServletException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SessionValidator"));
        }
    }
}
