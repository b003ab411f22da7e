/*
 * Contract for checking session strings, configured by init from a settings map.
 */
package com.syravio.streamline.sso;

import java.util.Map;

public interface SessionValidator {
    boolean isValid(String session);

    void init(Map<String, Object> config);
}
