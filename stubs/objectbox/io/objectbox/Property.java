/*
 * Stand-in for ObjectBox's Property, built on Arm machines only, where no registry serves
 * ObjectBox's native library. One field of an entity: its model id, Java type and name.
 */
package io.objectbox;

public class Property<ENTITY> {
    public final int id;
    public final String name;
    public final boolean isId;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, name);
    }

    /**
     * Ignores entity, ordinal, type and dbName, which ObjectBox's Property keeps in public fields.
     */
    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId, String dbName) {
        this.id = id;
        this.name = name;
        this.isId = isId;
    }
}
