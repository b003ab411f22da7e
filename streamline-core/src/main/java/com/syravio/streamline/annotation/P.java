package com.syravio.streamline.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter Annotation <br/>
 * Used for parameter names
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@Inherited
public @interface P {
    // Retained at runtime so reflection can read this parameter name.
    String name();

    /**
     * Only for the map parameters
     */
    Class keyType() default Object.class;

    Class collectedType() default Object.class;
}
