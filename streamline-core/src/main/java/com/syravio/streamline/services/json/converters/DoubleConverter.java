/*
 * Parses values as double in both JSON directions, with null giving 0.0 and non-numeric text
 * throwing NumberFormatException.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

public class DoubleConverter implements TypeConverter {

    public Object fromJSON(Object o) {
        return o == null ? 0d : Double.parseDouble(o.toString());
    }

    public Object toJSON(Object o) {
        return o == null ? 0d : Double.parseDouble(o.toString());
    }
}
