/*
 * Callback used by mapJSON to choose the concrete class to parse into, given the source object and
 * the requested class.
 */
package com.syravio.streamline.services.json;

public interface TypeMapper {

    public Class getRealType(final Object json, final Class type);
}
