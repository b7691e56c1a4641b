/*
 * Stand-in for ObjectBox's BoxStore, built on Arm machines only, where no registry serves
 * ObjectBox's native library. It holds one box per registered entity, in memory for the life of
 * the process, and runs transactions under one lock, undoing all their writes when they fail.
 */
package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BoxStore {
    private final Map<Class<?>, EntityInfo<?>> entities;
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(BoxStoreBuilder builder) {
        entities = new HashMap<>(builder.entities);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            EntityInfo<T> info = (EntityInfo<T>) entities.get(entityClass);
            if (info == null) {
                throw new IllegalArgumentException(entityClass + " is not a known entity");
            }
            box = new Box<>(this, info);
            boxes.put(entityClass, box);
        }
        return box;
    }

    /**
     * The store lock is held for the whole transaction, so reads through any Box on other threads
     * wait; ObjectBox lets read transactions run alongside a write.
     */
    public synchronized void runInTx(Runnable runnable) {
        Map<Box<?>, TreeMap<Long, Map<Integer, Object>>> before = new HashMap<>();
        for (Box<?> box : boxes.values()) {
            before.put(box, new TreeMap<>(box.records));
        }
        try {
            runnable.run();
        } catch (RuntimeException | Error e) {
            for (Box<?> box : boxes.values()) {
                box.records.clear();
                if (before.containsKey(box)) {
                    box.records.putAll(before.get(box));
                }
            }
            throw e;
        }
    }
}
