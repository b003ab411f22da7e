/*
 * Checks the map lookups of OperationServices, which ignore the case of keys, and the helpers that
 * cut the head off an array. It also checks how validate reports an object or property that is
 * missing.
 */
package com.syravio.streamline.services;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;

public class OperationServicesTest {

    public static class Account {
        private String owner;
        public Account(String owner) { this.owner = owner; }
        public String getOwner() { return owner; }
    }

    @Test
    public void caseInsensitiveLookupAndTail() {
        Map<String, Object> m = Collections.singletonMap("UserName", "ann");
        assertTrue(OperationServices.containsKey(m, "username"));
        assertEquals("ann", OperationServices.get(m, "USERNAME"));
        assertNull(OperationServices.get(m, "user"));
        // The tail drops the first element; the overload with a count drops that many elements, so
        // 2 leaves only "c".
        assertArrayEquals(new String[]{"b", "c"}, OperationServices.tail(new String[]{"a", "b", "c"}, String.class));
        assertArrayEquals(new Object[]{"c"}, OperationServices.tail(new Object[]{"a", "b", "c"}, 2));
    }

    @Test
    public void validateReportsMissingData() throws Exception {
        OperationServices.validate(new Account("ann"), "owner");
        // A null object gives -32004, while a null property value or a property the class lacks
        // gives -32006.
        Object[][] cases = {{null, "owner", -32004}, {new Account(null), "owner", -32006}, {new Account("ann"), "balance", -32006}};
        for (Object[] c : cases) {
            StreamLineException e = assertThrows(StreamLineException.class, () -> OperationServices.validate(c[0], (String) c[1]));
            assertEquals(c[2], e.getErrorCode());
        }
    }
}
