/*
 * Finds annotations by reflection on a class, its public fields and its public methods. The
 * single-result getAnnotation overloads read one named member and return null when the annotation
 * is absent. The collection lookups go through process, which keeps those annotations on each
 * element that are instances of the requested type. Lookups by name throw NoSuchFieldException or
 * NoSuchMethodException when no public member matches.
 */
package com.syravio.streamline.services.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Collection;

public class AnnotationServices {

    /**
     * Results follow the order of the elements, then each element's annotation order; passing
     * Annotation.class keeps every annotation.
     */
    private static <T extends Annotation>Collection<T> process(Class<T> type, AnnotatedElement... elements) {
        ArrayList<T> list = new ArrayList<T>();
        for (AnnotatedElement element : elements) {
            for (Annotation annotation : element.getAnnotations()) {
                if (type.isInstance(annotation)) {
                    list.add((T) annotation);
                }
            }
        }
        return list;

    }

    /**
     * getField sees only public fields, including inherited ones.
     */
    public static <T extends Annotation>T getAnnotation(Class aClass, Class<T> annotation, String fieldName) throws NoSuchFieldException {
        return (T) aClass.getField(fieldName).getAnnotation(annotation);

    }

    public static <T extends Annotation>T getAnnotation(Class aClass, Class<T> annotation, String methodName, Class... parameterTypes) throws NoSuchMethodException {
        return (T) aClass.getMethod(methodName, parameterTypes).getAnnotation(annotation);

    }

    public static Iterable<Annotation> getAnnotations(Class aClass, String fieldName) throws NoSuchFieldException {
        return process(Annotation.class, aClass.getField(fieldName));
    }

    public static Iterable<Annotation> getAnnotations(Class aClass, String methodName, Class... parameterTypes) throws NoSuchMethodException {
        return process(Annotation.class, aClass.getMethod(methodName, parameterTypes));
    }

    /**
     * Collects class-level matches first, then those on public fields, then those on public
     * methods; an annotation found on several members appears once per member.
     */
    public static <T extends Annotation>Iterable<T> getAnnotations(Class aClass, Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        list.addAll(process(type, aClass));
        list.addAll(process(type, aClass.getFields()));
        list.addAll(process(type, aClass.getMethods()));
        return list;
    }

}
