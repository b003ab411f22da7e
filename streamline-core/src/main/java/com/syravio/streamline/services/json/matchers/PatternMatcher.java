/*
 * Matches JSON paths against a regular expression for svenson's path matching, and builds such
 * expressions from a description of nested containers. Each container level adds a fragment in
 * front of the pattern built so far: a list adds an escaped "[]" and a map adds a dot followed by
 * one or more letters. Because each fragment is prepended, the last element of the description
 * ends up first in the pattern. Empty or null descriptions are rejected with StreamLineException.
 */
package com.syravio.streamline.services.json.matchers;

import com.syravio.streamline.services.RegularServices;
import com.syravio.streamline.services.error.StreamLineException;

import java.util.List;
import java.util.Map;

import org.svenson.matcher.PathMatcher;

public class PatternMatcher implements PathMatcher {

    private String pattern;

    public PatternMatcher(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean matches(String path, Class type) {
        // A null pattern matches nothing; otherwise the test is left to RegularServices.matches.
        return pattern != null && RegularServices.matches(path, pattern);
    }

    public static PatternMatcher createEncapsulationMatcher(String encapsulation) throws StreamLineException {
        String pattern = "";
        if (encapsulation == null || encapsulation.length() == 0) {
            throw new StreamLineException(
                    StreamLineException.ERROR_DATA_ERROR, "Cannot interpret this type definition:" + encapsulation);
        }
        // Reads the string two characters at a time and checks only the first of each pair. For
        // "[]{}", the first step gives \[\] and the second gives \.\p{L}+\[\]. A lone trailing
        // character is skipped, and input of length one yields an empty pattern.
        for (int i = 0;i<encapsulation.length()-1;i+=2) {
            String containerTypeDef = encapsulation.substring(i, i+2);
            if (containerTypeDef.startsWith("[")) {
                pattern = "\\[\\]" + pattern;
            } else if (containerTypeDef.startsWith("{")) {
                pattern = "\\.\\p{L}+" + pattern;
            } else {
                throw new StreamLineException(
                    StreamLineException.ERROR_DATA_ERROR, "Cannot interpret this type definition:" + encapsulation);
            }
        }
        return new PatternMatcher(pattern);
    }

    public static PatternMatcher createEncapsulationMatcher(List<Class> encapsulation) throws StreamLineException {
        String pattern = "";
        if (encapsulation == null || encapsulation.size() == 0) {
            throw new StreamLineException(
                    StreamLineException.ERROR_DATA_ERROR, "Cannot interpret this type definition:" + encapsulation);
        }
        // A type that is neither a List nor a Map adds nothing. A type that is both adds both
        // fragments, with the map fragment in front. For [List, Map], the result is \.\p{L}+\[\].
        for (Class type : encapsulation) {
            if (List.class.isAssignableFrom(type)) {
                pattern = "\\[\\]" + pattern;
            }
            if (Map.class.isAssignableFrom(type)) {
                pattern = "\\.\\p{L}+" + pattern;
            }
        }
        return new PatternMatcher(pattern);
    }
}
