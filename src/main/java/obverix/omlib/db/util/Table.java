/*
 * Runtime-visible annotation for types, carrying two optional string attributes that both default
 * to the empty string.
 */
package obverix.omlib.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Table {
    String value() default "";
    String name() default "";
}
