/*
 * Drives ReflectionInvocationManager with the Calc and Twin classes from the reflection services
 * tests. The calls are built as invocations with named parameters, which checks lookup by method
 * name and entity, the conversion of parameter values and how failures are reported.
 */
package com.syravio.streamline.services.reflection;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionServicesTest.Calc;
import com.syravio.streamline.services.reflection.ReflectionServicesTest.Twin;
import java.util.*;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ReflectionInvocationManagerTest {

    /**
     * nameValues alternates name and value, so an odd count would fail on the missing value.
     */
    private static Invocation call(String entity, String method, Object... nameValues) {
        Invocation inv = new Invocation("session", method);
        inv.setEntity(entity);
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2)
            params.put((String) nameValues[i], nameValues[i + 1]);
        inv.setParameters(params);
        return inv;
    }

    private static ReflectionInvocationManager manager(Class... types) throws StreamLineException {
        return new ReflectionInvocationManager(LoggerFactory.getLogger(ReflectionInvocationManagerTest.class),
                ReflectionServices.getReferences(types));
    }

    @Test
    public void executesByNameWithNamedParameters() throws Exception {
        ReflectionInvocationManager m = manager(Calc.class);
        // Parameters match by name, not by order, and "3" is converted to the int 3, which gives 2
        // + 3 = 5.
        assertEquals(5, m.execute(call(null, "add", "b", "3", "a", 2)));
        // The method name matches regardless of case, and the names come back in declared order.
        assertEquals(Arrays.asList("a", "b"), m.getParameterNames(call(null, "ADD")));
        // A call with no return value reports "Success".
        assertEquals("Success", m.execute(call(null, "note", "text", "hi")));
        assertTrue(Calc.NOTES.contains("hi"));
        assertFalse(m.hasMessageProcessorReturnValue(call(null, "note")));
    }

    @Test
    public void qualifiedNamesPickTheEntity() throws Exception {
        ReflectionInvocationManager m = manager(Calc.class, Twin.class);
        assertEquals(5, m.execute(call("Calc", "add", "a", 2, "b", 3)));
        // The entity name picks Twin's add, which gives -2 for the same a.
        assertEquals(-2, m.execute(call("Twin", "add", "a", 2)));
        // the bare name is shared by both classes, so it is not recognised alone
        assertFalse(m.isMethodReckognised(call(null, "add")));
    }

    @Test
    public void failuresBecomeStreamLineExceptions() throws Exception {
        ReflectionInvocationManager m = manager(Calc.class);
        StreamLineException e = assertThrows(StreamLineException.class, () -> m.execute(call(null, "unknown")));
        assertEquals("Invocation's target cannot be identified.", e.getMessage());
        // A call missing parameter b and a call to a method that fails both come out as
        // StreamLineException.
        for (Invocation bad : new Invocation[]{call(null, "add", "a", 1), call(null, "fail", "x", 1)}) {
            assertThrows(StreamLineException.class, () -> m.execute(bad));
        }
    }
}
