/*
 * A predicate that decides whether a reflected Method qualifies.
 */
package com.syravio.streamline.services.reflection;

import java.lang.reflect.Method;

public interface MethodSelector {
    public boolean isMethodConvenient(Method method);
}
