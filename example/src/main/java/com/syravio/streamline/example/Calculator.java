package com.syravio.streamline.example;

import com.syravio.streamline.annotation.P;

/** The service the example publishes; every parameter is named with @P. */
public class Calculator {

    public int add(@P(name = "a") int a, @P(name = "b") int b) {
        return a + b;
    }

    public String greet(@P(name = "name") String name) {
        return "Hello, " + name + "!";
    }
}
