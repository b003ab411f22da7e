/*
 * Converts values to Boolean in both JSON directions: null gives false, otherwise only the text
 * "true", in any case, gives true.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

public class BooleanConverter implements TypeConverter {

    public Object fromJSON(Object o) {
        return o == null ? false : Boolean.parseBoolean(o.toString());
    }

    public Object toJSON(Object o) {
        return o == null ? false : Boolean.parseBoolean(o.toString());
    }
}
