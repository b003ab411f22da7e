/*
 * Checks that MathServices ids are drawn from the right alphabet at the requested length and end
 * with the time of their creation. It also checks that durations convert between hh:mm:ss text and
 * milliseconds in both directions, and that malformed duration text is rejected.
 */
package com.syravio.streamline.services;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import org.junit.Test;

public class MathServicesTest {

    /**
     * An id must be length characters of the class, an underscore and digits; those digits are
     * read as milliseconds and must fall between the start of the test and now.
     */
    private static void assertId(String id, String charClass, int length, long before) {
        assertTrue(id, id.matches(charClass + "{" + length + "}_\\d+"));
        long millis = Long.parseLong(id.substring(id.lastIndexOf('_') + 1));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
    }

    @Test
    public void idsComeFromEachAlphabetWithAMillisSuffix() {
        long before = System.currentTimeMillis();
        assertId(MathServices.newId(), "[a-zA-Z]", 16, before);
        assertId(MathServices.newAlnumId(40), "[a-zA-Z0-9]", 40, before);
        assertId(MathServices.newGraphId(40), "[!-~]", 40, before);
        // A length of 0 gives an empty string, with no suffix.
        assertEquals("", MathServices.randomAlnumId(0));
    }

    @Test
    public void durationsConvertBothWays() throws Exception {
        // 1 h = 3600000 ms, 30 min = 1800000 ms and 5 s = 5000 ms, which add up to 5405000.
        assertEquals(5405000L, MathServices.convertDuration("01:30:05"));
        // The 999 ms that make up less than a second are dropped, so 5405999 still gives 01:30:05.
        assertEquals("01:30:05", MathServices.convertDuration(5405999L));
        // 360000000 ms is 100 hours, and the hours field grows past two digits instead of
        // wrapping.
        assertEquals("100:00:00", MathServices.convertDuration(360000000L));
        assertEquals(3600000000L, MathServices.convertDuration("1000:00:00"));
        // Text with only two fields, or with fields that are not digits, fails with invalid params
        // and carries the bad text as its payload.
        for (String bad : new String[]{"01:30", "aa:bb:cc"}) {
            StreamLineException e = assertThrows(StreamLineException.class, () -> MathServices.convertDuration(bad));
            assertEquals(StreamLineException.ERROR_INVALID_PARAMS, e.getErrorCode());
            assertEquals(bad, e.getPayLoad());
        }
    }
}
