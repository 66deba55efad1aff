package org.valbenix.commons.aspect.timing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be applied to either a class or a method and will cause
 * the {@link TimingAspect} to print the run time of that method (or of all
 * methods within the class).  This is most useful for debugging, as it may slow
 * application performance since it must log every method that includes this annotation.
 *
 */
@Inherited
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Timed {
}
