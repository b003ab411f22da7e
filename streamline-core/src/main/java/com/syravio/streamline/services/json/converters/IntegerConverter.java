/*
 * Parses values as int in both JSON directions, with null giving 0 and non-integer text throwing
 * NumberFormatException.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

public class IntegerConverter implements TypeConverter {

    public Object fromJSON(Object o) {
        return o == null ? 0 : Integer.parseInt(o.toString());
    }

    public Object toJSON(Object o) {
        return o == null ? 0 : Integer.parseInt(o.toString());
    }
}
