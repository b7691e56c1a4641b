/*
 * Stand-in for ObjectBox's BoxStoreBuilder, built on Arm machines only, where no registry serves
 * ObjectBox's native library. It collects the entities that MyObjectBox registers.
 */
package io.objectbox;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoxStoreBuilder {
    final Map<Class<?>, EntityInfo<?>> entities = new LinkedHashMap<>();

    /**
     * Ignores the model bytes that ObjectBox parses; entities come from entity() alone.
     */
    public BoxStoreBuilder(byte[] model) {
    }

    public <T> void entity(EntityInfo<T> entityInfo) {
        entities.put(entityInfo.getEntityClass(), entityInfo);
    }

    /** The native store keeps its files under the context's files dir; this one keeps objects in memory. */
    public BoxStoreBuilder androidContext(Object context) {
        return this;
    }

    public BoxStore build() {
        return new BoxStore(this);
    }
}
