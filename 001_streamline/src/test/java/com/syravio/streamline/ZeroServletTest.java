package com.syravio.streamline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class ZeroServletTest {

    @Test
    public void mainPrintsNowTodayAtSevenAndThatMovedOffTheWeekend() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ZeroServlet.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = captured.toString().trim().split("\\R");
        assertEquals(3, lines.length);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date now = format.parse(lines[0]), seven = format.parse(lines[1]), moved = format.parse(lines[2]);

        Calendar expected = Calendar.getInstance();
        expected.setTime(now);
        expected.set(Calendar.HOUR_OF_DAY, 7);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTime(), seven);

        Calendar third = Calendar.getInstance();
        third.setTime(moved);
        int day = expected.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            assertEquals(Calendar.MONDAY, third.get(Calendar.DAY_OF_WEEK));
            assertTrue(moved.after(seven));
            assertEquals(7, third.get(Calendar.HOUR_OF_DAY));
        } else {
            assertEquals(seven, moved);
        }
    }
}
