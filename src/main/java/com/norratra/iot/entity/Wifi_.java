/*
 * Describes the Wifi entity to ObjectBox: its name, entity id, cursor factory, id getter and four
 * Property objects for id, ssid, password and userId. WifiCursor takes the property ids of the
 * three strings from here. Each accessor simply returns one of these static fields.
 */
package com.norratra.iot.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Wifi". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Wifi_ implements EntityInfo<Wifi> {
    public static final String __DB_NAME = "Wifi";

    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "Wifi";

    public static final Class<Wifi> __ENTITY_CLASS = Wifi.class;

    /**
     * Returned by getCursorFactory so a WifiCursor can be built for a transaction.
     */
    public static final CursorFactory<Wifi> __CURSOR_FACTORY = new WifiCursor.Factory();

    static final WifiIdGetter __ID_GETTER = new WifiIdGetter();

    /**
     * Declared before the properties, because static fields initialise in order and each Property
     * takes this instance.
     */
    public final static Wifi_ __INSTANCE = new Wifi_();

    /**
     * The arguments are the entity, ordinal 0, property id 1, type and name, plus true and the
     * name to mark the id. The fields ssid through userId follow with ordinals 1 to 3 and ids 2 to
     * 4.
     */
    public final static Property<Wifi> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Wifi> ssid = new Property<>(__INSTANCE, 1, 2, String.class, "ssid");

    public final static Property<Wifi> password = new Property<>(__INSTANCE, 2, 3, String.class, "password");

    public final static Property<Wifi> userId = new Property<>(__INSTANCE, 3, 4, String.class, "userId");

    /**
     * The array index matches each property's ordinal.
     */
    public final static Property<Wifi>[] __ALL_PROPERTIES = new Property[]{
        id,
        ssid,
        password,
        userId
    };

    public final static Property<Wifi> __ID_PROPERTY = id;

    @Override
    public Class<Wifi> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Wifi>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<Wifi> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Wifi> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Wifi> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Used by WifiCursor.getId to read the entity's id.
     */
    static final class WifiIdGetter implements IdGetter<Wifi> {
        @Override
        public long getId(Wifi object) {
            return object.getId();
        }
    }

}
