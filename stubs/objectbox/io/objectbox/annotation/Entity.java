/*
 * Stand-in for ObjectBox's @Entity (io.objectbox:objectbox-java-api), built on Arm machines only,
 * where no registry serves ObjectBox's native library. It marks a class the store keeps.
 */
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Entity {
}
