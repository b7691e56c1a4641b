/*
 * Writes DeviceType entities into an ObjectBox store. put reads each of the ten String properties
 * and pairs it with its property id, or 0 when the value is null, then sends them in three collect
 * calls on one native cursor: the first starts the object, the second adds to it and the third
 * completes it and returns the stored key. Property ids and the key getter come from DeviceType_.
 * The nested Factory lets the store create a cursor bound to a given transaction.
 */
package com.norratra.iot.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class DeviceTypeCursor extends Cursor<DeviceType> {
    private final static DeviceType_.DeviceTypeIdGetter ID_GETTER = DeviceType_.__ID_GETTER;
    /**
     * Property ids are copied from DeviceType_ into static fields once, when the class loads, so
     * put does not read the metadata on every call.
     */
    private final static int __ID_id = DeviceType_.id.id;
    private final static int __ID_deviceTypeId = DeviceType_.deviceTypeId.id;
    private final static int __ID_productTypeId = DeviceType_.productTypeId.id;
    private final static int __ID_status = DeviceType_.status.id;
    private final static int __ID_gmtCreate = DeviceType_.gmtCreate.id;
    private final static int __ID_gmtModified = DeviceType_.gmtModified.id;
    private final static int __ID_deviceDesc = DeviceType_.deviceDesc.id;
    private final static int __ID_deviceImg = DeviceType_.deviceImg.id;
    private final static int __ID_communicationType = DeviceType_.communicationType.id;
    private final static int __ID_binDeviceImg = DeviceType_.binDeviceImg.id;

    public DeviceTypeCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DeviceType_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(DeviceType entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(DeviceType entity) {
        String id = entity.getId();
        // Passing 0 instead of a property id marks the slot as unused, so a null string is left
        // out of the stored object instead of being written.
        int __id2 = id != null ? __ID_id : 0;
        String deviceTypeId = entity.getDeviceTypeId();
        int __id3 = deviceTypeId != null ? __ID_deviceTypeId : 0;
        String productTypeId = entity.getProductTypeId();
        int __id4 = productTypeId != null ? __ID_productTypeId : 0;
        String status = entity.getStatus();
        int __id5 = status != null ? __ID_status : 0;

        // First chunk of the object: PUT_FLAG_FIRST starts it and the key argument is 0 because
        // the key is sent only on the final call; strings go four at a time, matching the four
        // string slots of collect400000.
        collect400000(cursor, 0, Cursor.PUT_FLAG_FIRST, __id2, id, __id3, deviceTypeId, __id4, productTypeId, __id5, status);

        String gmtCreate = entity.getGmtCreate();
        int __id6 = gmtCreate != null ? __ID_gmtCreate : 0;
        String gmtModified = entity.getGmtModified();
        int __id7 = gmtModified != null ? __ID_gmtModified : 0;
        String deviceDesc = entity.getDeviceDesc();
        int __id8 = deviceDesc != null ? __ID_deviceDesc : 0;
        String deviceImg = entity.getDeviceImg();
        int __id9 = deviceImg != null ? __ID_deviceImg : 0;

        // Flags of 0 mark a middle chunk that adds four more strings to the same pending object.
        collect400000(cursor, 0, 0, __id6, gmtCreate, __id7, gmtModified, __id8, deviceDesc, __id9, deviceImg);

        String communicationType = entity.getCommunicationType();
        int __id10 = communicationType != null ? __ID_communicationType : 0;
        String binDeviceImg = entity.getBinDeviceImg();
        int __id11 = binDeviceImg != null ? __ID_binDeviceImg : 0;

        // Final chunk: sends the entity's current did as the key with PUT_FLAG_COMPLETE; the two
        // remaining string slots and all numeric slots carry 0 ids. ObjectBox treats a did of 0 as
        // new and assigns a fresh id.
        long did = collect313311(cursor, entity.getDid(), Cursor.PUT_FLAG_COMPLETE, __id10, communicationType, __id11, binDeviceImg, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The key the store returns is written back to the entity, so a newly inserted object
        // learns its assigned did and a later put updates it.
        entity.setDid(did);
        return did;
    }

    /**
     * The store calls createCursor with a transaction and a native cursor handle, and each call
     * wraps them in a new DeviceTypeCursor.
     */
    static final class Factory implements CursorFactory<DeviceType> {
        @Override
        public Cursor<DeviceType> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DeviceTypeCursor(tx, cursor, boxStore);
        }
    }
}
