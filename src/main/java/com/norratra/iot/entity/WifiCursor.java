/*
 * Writes a Wifi entity into the ObjectBox store. put sends its three string fields and the entity
 * id in one native collect call, then stores the returned id back on the entity. The Factory lets
 * Wifi_ hand out this cursor.
 */
package com.norratra.iot.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "Wifi".
 */
public final class WifiCursor extends Cursor<Wifi> {
    private final static Wifi_.WifiIdGetter ID_GETTER = Wifi_.__ID_GETTER;
    
    private final static int __ID_ssid = Wifi_.ssid.id;
    private final static int __ID_password = Wifi_.password.id;
    private final static int __ID_userId = Wifi_.userId.id;
    
    @Override
    public final long getId(Wifi entity) {
        return ID_GETTER.getId(entity);
    }

    public WifiCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Wifi_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(Wifi entity) {
        String ssid = entity.getSsid();
        // A null field gets id 0, so its slot is left empty instead of being written.
        int __id1 = ssid != null ? __ID_ssid : 0;
        String password = entity.getPassword();
        int __id2 = password != null ? __ID_password : 0;
        String userId = entity.getUserId();
        int __id3 = userId != null ? __ID_userId : 0;

        // One call is enough, so it carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE. The fourth
        // string pair and every numeric pair are unused zeros.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, ssid, __id2, password, __id3, userId, 0, null,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the assigned id back means a later put of this object updates it instead of
        // inserting a copy.
        entity.setId(__assignedId);
        return __assignedId;
    }
    static final class Factory implements CursorFactory<Wifi> {
        @Override
        public Cursor<Wifi> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new WifiCursor(tx, cursor, boxStore);
        }
    }
}
