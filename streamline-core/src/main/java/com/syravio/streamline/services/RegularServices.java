package com.syravio.streamline.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Regular expression helpers. Patterns are compiled once and kept by their expression.
 */
public class RegularServices {

    private static Map<String, Pattern> patterns = new ConcurrentHashMap<String, Pattern>();

    public static Pattern registerPattern(String regularExpression) {
        return patterns.computeIfAbsent(regularExpression, Pattern::compile);
    }

    /**
     * The whole text must match, not only a part of it.
     */
    public static boolean matches(String text, Pattern pattern) {
        return pattern.matcher(text).matches();
    }

    public static boolean matches(String text, String regularExpression) {
        return matches(text, registerPattern(regularExpression));
    }

    /**
     * Gives a regular expression that matches the text literally, so "$" matches a dollar sign.
     */
    public static String convertToPattern(String text) {
        return Pattern.quote(text);
    }
}
