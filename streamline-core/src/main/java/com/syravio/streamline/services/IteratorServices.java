/*
 * Builds a new InnerList from any Iterable, keeping elements whose toString matches a regular
 * expression or that a Selector accepts, or reading one named property from every element through
 * its getter by reflection. Each method walks the input once and keeps its order.
 */
package com.syravio.streamline.services;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.Selector;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.List;
import java.util.regex.Pattern;

public class IteratorServices {
    public static <T> List<T> selectByRegular(Iterable<T> collection,Pattern pattern){
        InnerList<T> l=new InnerList<T>();

        for (T t : collection) {
            // Matches against toString, so a null element throws. Input order is kept.
            if(RegularServices.matches(t.toString(),pattern)){
                l.add(t);
            }
        }

        return l;
    }

    public static <T> List<T> selectByRegular(Iterable<T> collection,String regularExpression){
        return selectByRegular(collection,RegularServices.registerPattern(regularExpression));
    }

    public static <T> List<T> selectBySelector(Iterable<T> collection,Selector<T> selector){
        InnerList<T> l=new InnerList<T>();

        for (T t : collection) {
            // Only elements the selector accepts are kept, and it is handed every element, nulls
            // included.
            if(selector.isNeeded(t)){
                l.add(t);
            }
        }

        return l;
    }

    public static <T,V> List<T> getAttributes(Iterable<V> collection,String name) throws StreamLineException {
        InnerList<T> res=new InnerList<T>();

        for (V v : collection) {
            // The getter is looked up on each element's own runtime class, so mixed subtypes work.
            // A null element fails here and is wrapped like any other error.
            try {
                // The first element that fails aborts the whole call with -32603. Values already
                // collected are dropped.
                res.add((T)ReflectionServices.getFieldValueThroughGetMethod(v.getClass(),v,name));
            } catch (Exception e) {
                throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR,"Cannot get field:"+name,e);
            }
        }
        return res;
    }
}
