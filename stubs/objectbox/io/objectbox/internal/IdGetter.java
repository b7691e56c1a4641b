/*
 * Stand-in for ObjectBox's IdGetter, built on Arm machines only, where no registry serves
 * ObjectBox's native library. It reads an entity's id.
 */
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T object);
}
