package com.syravio.streamline.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syravio.streamline.annotation.P;
import com.syravio.streamline.json.JsonRpcResponse;
import com.syravio.streamline.services.reflection.ReflectionServices;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ReflectionJsonRpcListenerTest {

    public static class Calc {
        public int add(@P(name = "a") int a, @P(name = "b") int b) {
            return a + b;
        }
    }

    @Test
    public void answersACallWithTheMethodsResult() throws Exception {
        ReflectionJsonRpcListener listener = new ReflectionJsonRpcListener(false,
                LoggerFactory.getLogger(getClass()), ReflectionServices.getReferences(Calc.class));

        JsonRpcResponse response = (JsonRpcResponse) listener.process(
                "{\"jsonrpc\":\"2.0\",\"method\":\"add\",\"params\":{\"a\":2,\"b\":3},\"id\":\"1\"}");

        assertNull(response.getError());
        assertEquals(5, ((Number) response.getResult()).intValue());
        assertEquals("1", response.getId());
    }
}
