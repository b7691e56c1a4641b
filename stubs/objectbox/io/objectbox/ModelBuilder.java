/*
 * Stand-in for ObjectBox's ModelBuilder, built on Arm machines only, where no registry serves
 * ObjectBox's native library. The native store reads the model bytes; the stand-in store takes its
 * entities from their EntityInfo, so the model it builds is empty.
 */
package io.objectbox;

/**
 * Every call ignores its arguments and records nothing, and build() returns an empty array instead
 * of the serialized model that ObjectBox's ModelBuilder produces.
 */
public class ModelBuilder {

    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        return this;
    }

    public EntityBuilder entity(String name) {
        return new EntityBuilder();
    }

    public byte[] build() {
        return new byte[0];
    }

    public static class EntityBuilder {

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            return new PropertyBuilder();
        }

        public void entityDone() {
        }
    }

    public static class PropertyBuilder {

        public PropertyBuilder id(int id, long uid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            return this;
        }
    }
}
