/*
 * Small static utilities: key lookups in string-keyed maps that ignore case, copying the tail of
 * an array into a new typed array, a null-safe equality test, and a reflective check that named
 * bean fields are non-null.
 */
package com.syravio.streamline.services;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionServices;

import java.lang.reflect.Array;
import java.util.Map;

public class OperationServices {
    public static boolean containsKey(Map<String,Object> parameters,String key){
        // Linear scan that ignores case, so each call costs O(n) in the number of keys.
        for (String s : parameters.keySet()) {
            if(s.equalsIgnoreCase(key))
                return true;
        }

        return false;
    }

    public static Object get(Map<String,Object> parameters,String key){
        // When several keys match apart from case, the first one in the map's iteration order
        // wins.
        for (String s : parameters.keySet()) {
            if(s.equalsIgnoreCase(key))
                return parameters.get(s);
        }

        return null;
    }


    public static  <T> T[] tail(T[] original, Class<T> type) {
        return tail(original,1,type);
    }
    public static Object[] tail(Object[] original, int startIndex) {
        return tail(original,startIndex, Object.class);
    }

    public static  <T> T[] tail(T[] original, int startIndex,Class<T> type) {
        // Shallow copy. A startIndex of 1 on a length-4 array gives length 3. A startIndex greater
        // than the length makes a negative size, which throws NegativeArraySizeException.
        T[] res=(T[])Array.newInstance(type, original.length-startIndex);

        for(int i=startIndex;i<original.length;i++){
            res[i-startIndex]=original[i];
        }

        return res;
    }

    public static boolean equals(Object o1,Object o2){
        return o1==null?o2==null:o1.equals(o2);
    }

    public static <T> void validate(T o,String... fields) throws StreamLineException{
        if(o==null)
            throw new StreamLineException(StreamLineException.ERROR_MISSING_DATA,"Data cannot be null.");

        for (String field : fields) {
            // The missing-field exception is caught by this same catch, so the caller sees
            // ERROR_ILLEGAL_INNER_STATE carrying the "Field cannot be found" message. Reflection
            // errors surface the same way.
            try {
                Object value= ReflectionServices.getBeanFieldValue(o.getClass(),o,field);
                if(value==null) throw new StreamLineException(StreamLineException.ERROR_MISSING_DATA,"Field cannot be found:"+field);
            } catch (Exception e) {
                throw new StreamLineException(StreamLineException.ERROR_ILLEGAL_INNER_STATE,e.getMessage(),e);
            }
        }
    }
}
