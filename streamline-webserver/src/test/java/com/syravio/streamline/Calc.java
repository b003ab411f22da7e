package com.syravio.streamline;

import com.syravio.streamline.annotation.P;

/** Service class the servlet tests deploy by name through the serviceClasses init parameter. */
public class Calc {
    public int add(@P(name = "a") int a, @P(name = "b") int b) {
        return a + b;
    }

    public String fail(@P(name = "reason") String reason) {
        throw new IllegalStateException(reason);
    }
}
