/*
 * Stand-in for ObjectBox's @Id (io.objectbox:objectbox-java-api), built on Arm machines only,
 * where no registry serves ObjectBox's native library. It marks the long id field.
 */
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Id {
}
