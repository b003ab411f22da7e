/*
 * Parses values as long in both JSON directions, with null giving 0 and non-integer text throwing
 * NumberFormatException.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

public class LongConverter implements TypeConverter {

    public Object fromJSON(Object o) {
        return o == null ? 0L : Long.parseLong(o.toString());
    }

    public Object toJSON(Object o) {
        return o == null ? 0L : Long.parseLong(o.toString());
    }
}
