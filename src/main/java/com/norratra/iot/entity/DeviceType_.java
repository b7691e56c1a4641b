/*
 * Describes the DeviceType entity to ObjectBox: its entity id, database and entity names, eleven
 * properties with their ordinals and property ids, which property is the key, how to read that key
 * and how to create cursors. The static fields initialize in declaration order, so __INSTANCE
 * exists before the Property objects that take it as their owner. DeviceTypeCursor reads the
 * property ids and the id getter from here, so both classes must describe the same properties.
 */
package com.norratra.iot.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DeviceType_ implements EntityInfo<DeviceType> {
    public final static int __ENTITY_ID = 9;
    public final static Class<DeviceType> __ENTITY_CLASS = DeviceType.class;
    public final static CursorFactory<DeviceType> __CURSOR_FACTORY = new DeviceTypeCursor.Factory();
    final static DeviceTypeIdGetter __ID_GETTER = new DeviceTypeIdGetter();
    /**
     * Must stay above the Property fields: each passes __INSTANCE, and moving this line below them
     * would hand them null during static initialization.
     */
    public final static DeviceType_ __INSTANCE = new DeviceType_();
    /**
     * Arguments are owner, ordinal 0, property id 1, Java type, name, a true flag marking it as
     * the id property, and database name; did is a long, unlike the String id property.
     */
    public static final Property<DeviceType> did = new Property<>(__INSTANCE, 0, 1, long.class, "did", true, "did");
    /**
     * The third argument of each Property, 2 through 11 here, is the property id that
     * DeviceTypeCursor uses to tag each value in put.
     */
    public static final Property<DeviceType> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
    public static final Property<DeviceType> deviceTypeId = new Property<>(__INSTANCE, 2, 3, String.class, "deviceTypeId");
    public static final Property<DeviceType> productTypeId = new Property<>(__INSTANCE, 3, 4, String.class, "productTypeId");
    public static final Property<DeviceType> status = new Property<>(__INSTANCE, 4, 5, String.class, "status");
    public static final Property<DeviceType> gmtCreate = new Property<>(__INSTANCE, 5, 6, String.class, "gmtCreate");
    public static final Property<DeviceType> gmtModified = new Property<>(__INSTANCE, 6, 7, String.class, "gmtModified");
    public static final Property<DeviceType> deviceDesc = new Property<>(__INSTANCE, 7, 8, String.class, "deviceDesc");
    public static final Property<DeviceType> deviceImg = new Property<>(__INSTANCE, 8, 9, String.class, "deviceImg");
    public static final Property<DeviceType> communicationType = new Property<>(__INSTANCE, 9, 10, String.class, "communicationType");
    public static final Property<DeviceType> binDeviceImg = new Property<>(__INSTANCE, 10, 11, String.class, "binDeviceImg");
    /**
     * Lists the properties in ordinal order 0 to 10, matching the second argument of each
     * Property.
     */
    public final static Property<DeviceType>[] __ALL_PROPERTIES = new Property[]{
            did,
            id,
            deviceTypeId,
            productTypeId,
            status,
            gmtCreate,
            gmtModified,
            deviceDesc,
            deviceImg,
            communicationType,
            binDeviceImg
    };
    /**
     * The same Property<DeviceType> as did, so queries and the cursor key on did.
     */
    public final static Property<DeviceType> __ID_PROPERTY = did;

    @Override
    public Class<DeviceType> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // Returns a constant declared further down; as a compile-time String constant it is
        // inlined, so its position in the class does not matter.
        return __DB_NAME;
    }

    @Override
    public Property<DeviceType>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<DeviceType> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<DeviceType> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<DeviceType> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    public final static String __DB_NAME = "DeviceType";
    public final static String __ENTITY_NAME = "DeviceType";

    /**
     * Reads did, the long key, and not the String id property that shares the name id.
     */
    static final class DeviceTypeIdGetter implements IdGetter<DeviceType> {
        @Override
        public long getId(DeviceType object) {
            return object.getDid();
        }
    }
}
