/*
 * Stand-in for ObjectBox's Box, built on Arm machines only, where no registry serves ObjectBox's
 * native library. Objects are written through their generated cursor, as property values by id,
 * and read back into new instances by field name, as the native store does.
 */
package io.objectbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.objectbox.query.QueryBuilder;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> entityInfo;
    /** Each object's property values by property id, by object id. */
    final TreeMap<Long, Map<Integer, Object>> records = new TreeMap<>();
    private long lastId;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    /** Inserts the object when its id is 0, else replaces the object of that id; returns the id. */
    public long put(T entity) {
        synchronized (store) {
            return entityInfo.getCursorFactory().createCursor(new Transaction(), 0, store).put(entity);
        }
    }

    public void put(Collection<T> entities) {
        synchronized (store) {
            // Each object is put on its own, so a failure partway keeps the earlier ones;
            // ObjectBox writes a collection in one transaction.
            for (T entity : entities) {
                put(entity);
            }
        }
    }

    long store(long id, Map<Integer, Object> values) {
        if (id == 0) {
            id = ++lastId;
        } else {
            // A caller-chosen id above every issued one is stored and moves the sequence past it,
            // where ObjectBox rejects it unless ids are assignable.
            lastId = Math.max(lastId, id);
        }
        records.put(id, values);
        return id;
    }

    public List<T> getAll() {
        synchronized (store) {
            List<T> all = new ArrayList<>();
            for (Map.Entry<Long, Map<Integer, Object>> record : records.entrySet()) {
                all.add(read(record.getKey(), record.getValue()));
            }
            return all;
        }
    }

    public void removeAll() {
        synchronized (store) {
            records.clear();
        }
    }

    public long count() {
        synchronized (store) {
            return records.size();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** The first object, in id order, whose values at the given property ids all match. */
    public T findFirst(QueryBuilder.Condition condition) {
        synchronized (store) {
            for (Map.Entry<Long, Map<Integer, Object>> record : records.entrySet()) {
                if (condition.matches(record.getValue())) {
                    return read(record.getKey(), record.getValue());
                }
            }
            return null;
        }
    }

    private T read(long id, Map<Integer, Object> values) {
        try {
            Constructor<T> constructor = entityInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : entityInfo.getAllProperties()) {
                Object value = property.isId ? (Object) id : values.get(property.id);
                if (value != null) {
                    Field field = entityInfo.getEntityClass().getDeclaredField(property.name);
                    field.setAccessible(true);
                    field.set(entity, convert(value, field.getType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + entityInfo.getEntityName(), e);
        }
    }

    /** Numbers arrive as the cursor passed them (longs or ints; booleans as 1 or 0). */
    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == boolean.class || type == Boolean.class) {
            return number.intValue() != 0;
        } else if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == short.class || type == Short.class) {
            return number.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return number.longValue();
    }
}
