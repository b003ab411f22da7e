/*
 * Drives ReflectionJsonRpcListener over the methods of the nested Calc class by passing raw
 * JSON-RPC text to process and checking the JsonRpcResponse, list or null that comes back. A
 * single listener, built when the field is initialized, serves every test. The tests cover single
 * calls, positional and named params bound to a bean, batches, notifications, responses and error
 * codes.
 */
package com.syravio.streamline.jsonrpc;

import static com.syravio.streamline.json.JsonRpcServices.ERROR_INVALID_PARAMS;
import static com.syravio.streamline.json.JsonRpcServices.ERROR_METHOD_NOT_FOUND;
import static com.syravio.streamline.json.JsonRpcServices.ERROR_PARSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syravio.streamline.annotation.P;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.services.reflection.ReflectionServices;

import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ReflectionJsonRpcListenerTest {

    /**
     * A bean with getters and setters, the shape that a JSON object like {"name":"Ann","age":30}
     * is bound to for describe's first parameter.
     */
    public static class Person {
        private String name;
        private int age;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    public static class Calc {
        public int add(@P(name = "a") int a, @P(name = "b") int b) {
            return a + b;
        }

        public String describe(@P(name = "person") Person person, @P(name = "suffix") String suffix) {
            // The age is raised by one so the result shows it arrived as an int: age 30 with
            // suffix "!" gives "Ann:31!".
            return person.getName() + ":" + (person.getAge() + 1) + suffix;
        }
    }

    private final ReflectionJsonRpcListener listener = newListener();

    /**
     * Construction can throw checked exceptions, which are wrapped here so that the field can be
     * initialized inline.
     */
    private static ReflectionJsonRpcListener newListener() {
        try {
            return new ReflectionJsonRpcListener(false, LoggerFactory.getLogger(ReflectionJsonRpcListenerTest.class),
                    ReflectionServices.getReferences(Calc.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonRpcResponse call(String json) {
        // The cast fits a single request only; batches come back as a List and notifications as
        // null.
        return (JsonRpcResponse) listener.process(json);
    }

    /**
     * Only for error replies, because getError is null on success and this would throw.
     */
    private static int code(JsonRpcResponse response) {
        return response.getError().getCode();
    }

    @Test
    public void answersACallWithTheMethodsResult() throws Exception {
        JsonRpcResponse response = call(
                "{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":{\"a\":2,\"b\":3},\"id\":\"1\"}");

        assertNull(response.getError());
        assertEquals(5, ((Number) response.getResult()).intValue());
        assertEquals("1", response.getId());
    }

    @Test
    public void typesPositionalAndNamedParamsToTheAnnotatedParameters() {
        // The first call is positional, so the array order maps to person and then suffix. The
        // second call is named, with its keys in reverse order, and addresses the method as
        // "Calc.describe".
        assertEquals("Ann:31!", call("{\"jsonrpc\":\"2.0\",\"method\":\"describe\",\"id\":\"2\","
                + "\"params\":[{\"name\":\"Ann\",\"age\":30},\"!\"]}").getResult());
        assertEquals("Bob:8?", call("{\"jsonrpc\":\"2.0\",\"method\":\"Calc.describe\",\"id\":\"3\","
                + "\"params\":{\"suffix\":\"?\",\"person\":{\"name\":\"Bob\",\"age\":7}}}").getResult());
    }

    @Test
    public void answersABatchEntryByEntryAndNothingForNotificationsOrResponses() {
        // Responses come in the batch's order, so ids "a" and "b" pair with results 3 and 7.
        List<JsonRpcResponse> batch = (List<JsonRpcResponse>) listener.process(
                "[{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[1,2],\"id\":\"a\"},"
                + "{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[3,4],\"id\":\"b\"}]");
        assertEquals(2, batch.size());
        assertEquals("a", batch.get(0).getId());
        assertEquals(3, ((Number) batch.get(0).getResult()).intValue());
        assertEquals(7, ((Number) batch.get(1).getResult()).intValue());

        // A request without an id is a notification and gets null. A message with result and id
        // but no method is a response and also gets null.
        assertNull(listener.process("{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[1,2]}"));
        assertNull(listener.process("{\"jsonrpc\":\"2.0\",\"result\":3,\"id\":\"9\"}"));
    }

    @Test
    public void reportsParseUnknownMethodAndWrongParamCountErrors() {
        // Truncated text gives a parse error. The unknown method and the single argument sent to
        // two-parameter add each give their error code while keeping the request id.
        assertEquals(ERROR_PARSE.getCode(), code(call("{\"jsonrpc\":")));
        JsonRpcResponse unknown = call("{\"jsonrpc\":\"2.0\",\"method\":\"nope\",\"params\":[],\"id\":\"4\"}");
        assertEquals(ERROR_METHOD_NOT_FOUND.getCode(), code(unknown));
        assertEquals("4", unknown.getId());
        JsonRpcResponse wrongCount = call("{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":[1],\"id\":\"5\"}");
        assertEquals(ERROR_INVALID_PARAMS.getCode(), code(wrongCount));
        assertEquals("5", wrongCount.getId());
    }
}
