/*
 * Runs JavaScript through the engine and context that ScriptServices creates. eval returns the
 * value of the script's last expression and leaves defined functions in the context, and call then
 * invokes them by name. The engine must be made first, because createScriptContext takes it.
 * Errors from unknown names, thrown script errors and syntax errors all arrive as
 * StreamLineException.
 */
package com.syravio.streamline.services.script;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import javax.script.*;
import org.junit.Test;
import org.mozilla.javascript.Function;

public class ScriptServicesTest {

    @Test
    public void evalsAndCallsScriptFunctions() throws Exception {
        ScriptEngine engine = ScriptServices.createScriptEngine();
        ScriptContext context = ScriptServices.createScriptContext(engine);
        // The script both defines mul and ends with 1 + 2, so eval yields 3 while mul stays
        // available for call.
        assertEquals(3, ((Number) ScriptServices.eval(engine, context, "function mul(a, b) { return a * b; } 1 + 2")).intValue());
        // a function defined by eval is a Function attribute of the context
        assertTrue(context.getAttribute("mul") instanceof Function);
        assertEquals(42, ((Number) ScriptServices.call(engine, context, "mul", 6, 7)).intValue());
    }

    @Test
    public void rejectsNamesThatAreNoFunctionAndBadScripts() throws Exception {
        ScriptEngine engine = ScriptServices.createScriptEngine();
        ScriptContext context = ScriptServices.createScriptContext(engine);
        ScriptServices.eval(engine, context, "var x = 5; function boom() { throw new Error('b'); }");
        // A defined variable that is not a function and a name that was never defined both give
        // the same "Method not found!" error.
        for (String name : new String[]{"x", "missing"}) {
            StreamLineException e = assertThrows(StreamLineException.class, () -> ScriptServices.call(engine, context, name));
            assertEquals("Method not found!", e.getMessage());
        }
        // An Error thrown inside the called function, and an incomplete script given to eval, are
        // each wrapped as StreamLineException.
        assertThrows(StreamLineException.class, () -> ScriptServices.call(engine, context, "boom"));
        assertThrows(StreamLineException.class, () -> ScriptServices.eval(engine, context, "1 +"));
    }
}
