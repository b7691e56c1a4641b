/*
 * Stand-in for ObjectBox's Cursor, built on Arm machines only, where no registry serves ObjectBox's
 * native library. The generated cursors pass an object's values in one or more collect calls: the
 * first carries PUT_FLAG_FIRST, the last PUT_FLAG_COMPLETE and the object's id (0 for a new one),
 * and a property id of 0 skips its slot. The complete call stores the values and returns the id.
 */
package io.objectbox;

import java.util.HashMap;
import java.util.Map;

public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 1 << 1;

    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStore;
    private Map<Integer, Object> values = new HashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStore = boxStore;
    }

    public abstract long getId(T entity);

    public abstract long put(T entity);

    protected long collect400000(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idStr4, String valueStr4) {
        begin(flags);
        take(idStr1, valueStr1);
        take(idStr2, valueStr2);
        take(idStr3, valueStr3);
        take(idStr4, valueStr4);
        return end(keyIfComplete, flags);
    }

    protected long collect313311(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                 int idLong1, long valueLong1, int idLong2, long valueLong2,
                                 int idLong3, long valueLong3, int idInt1, int valueInt1,
                                 int idInt2, int valueInt2, int idInt3, int valueInt3,
                                 int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        begin(flags);
        take(idStr1, valueStr1);
        take(idStr2, valueStr2);
        take(idStr3, valueStr3);
        take(idBA1, valueBA1);
        take(idLong1, valueLong1);
        take(idLong2, valueLong2);
        take(idLong3, valueLong3);
        take(idInt1, valueInt1);
        take(idInt2, valueInt2);
        take(idInt3, valueInt3);
        take(idFloat1, valueFloat1);
        take(idDouble1, valueDouble1);
        return end(keyIfComplete, flags);
    }

    private void begin(int flags) {
        if ((flags & PUT_FLAG_FIRST) != 0) {
            values = new HashMap<>();
        }
    }

    private void take(int propertyId, Object value) {
        if (propertyId != 0) {
            values.put(propertyId, value);
        }
    }

    private long end(long keyIfComplete, int flags) {
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        return boxStore.boxFor(entityInfo.getEntityClass()).store(keyIfComplete, values);
    }
}
