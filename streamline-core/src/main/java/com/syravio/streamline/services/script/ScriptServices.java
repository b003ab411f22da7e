/*
 * Wraps the javax.script API for JavaScript: one shared ScriptEngineManager supplies engines, and
 * the engine's own context holds script state. eval runs source in that context and call invokes a
 * function defined there, and script failures in either are rethrown as StreamLineException.
 */
package com.syravio.streamline.services.script;

import com.syravio.streamline.services.error.StreamLineException;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Java scripting services
 *
 */
public class ScriptServices {

    private static ScriptEngineManager seManager = new ScriptEngineManager();

    public static ScriptEngine createScriptEngine() {
        // getEngineByName returns null when no engine is registered under this name, so callers
        // get null rather than an exception.
        return seManager.getEngineByName("JavaScript");
    }

    public static ScriptContext createScriptContext(ScriptEngine engine) {
        // The engine's default context, so evaluations and calls made with it share the same
        // bindings.
        return engine.getContext();
    }

    public static <T> T eval(ScriptEngine engine, ScriptContext context, String script) throws StreamLineException {
        try {
            // The cast is unchecked, so a wrong T fails at the caller's assignment, not here.
            return (T)engine.eval(script, context);
        } catch (ScriptException e) {
            throw new StreamLineException(e);
        }
    }

    public static <T> T call(ScriptEngine engine, ScriptContext context, String methodName, Object... parameters) throws StreamLineException {
        Object attribute = context.getAttribute(methodName);
        // Only a Rhino Function found in the context passes, so undefined or non-function names
        // are rejected before invoking.
        if (attribute == null || attribute == Scriptable.NOT_FOUND || !(attribute instanceof Function)) {
            throw new StreamLineException("Method not found!");
        }

        // The engine must implement Invocable or this cast throws.
        Invocable invocable = (Invocable) engine;

        Object res;
        try {
            res = invocable.invokeFunction(methodName, parameters);
        } catch (Exception e) {
            throw new StreamLineException(e);
        }

        return (T)res;
    }

}
