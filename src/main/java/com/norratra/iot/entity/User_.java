/*
 * Describes the User entity to ObjectBox: its names, entity id, cursor factory, id getter and one
 * Property per stored field. UserCursor reads the property ids from here when writing. Every
 * member is static and is built at class initialisation around the single __INSTANCE.
 */
package com.norratra.iot.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "User". Can be used for QueryBuilder and for referencing DB names.
 */
public final class User_ implements EntityInfo<User> {
    public static final String __DB_NAME = "User";

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "User";

    public static final Class<User> __ENTITY_CLASS = User.class;

    /**
     * Returned by getCursorFactory; it builds a UserCursor for a given transaction and native
     * cursor handle.
     */
    public static final CursorFactory<User> __CURSOR_FACTORY = new UserCursor.Factory();

    static final UserIdGetter __ID_GETTER = new UserIdGetter();

    /**
     * Must stay above the Property fields: static fields initialise in text order, so any property
     * declared before it would receive a null entity.
     */
    public final static User_ __INSTANCE = new User_();

    /**
     * The arguments are the entity, ordinal, property id, Java type and name; the trailing true
     * and name mark this as the id property. Here the ordinal is 0 and the id is 1, and each later
     * field adds one to both.
     */
    public final static Property<User> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<User> userId = new Property<>(__INSTANCE, 1, 2, String.class, "userId");

    public final static Property<User> userName = new Property<>(__INSTANCE, 2, 3, String.class, "userName");

    public final static Property<User> mobileCode = new Property<>(__INSTANCE, 3, 4, String.class, "mobileCode");

    public final static Property<User> imageUrl = new Property<>(__INSTANCE, 4, 5, String.class, "imageUrl");

    public final static Property<User> nickName = new Property<>(__INSTANCE, 5, 6, String.class, "nickName");

    public final static Property<User> location = new Property<>(__INSTANCE, 6, 7, String.class, "location");

    public final static Property<User> accessToken = new Property<>(__INSTANCE, 7, 8, String.class, "accessToken");

    /**
     * Stored as a long; UserCursor writes it in the closing call together with the other numeric
     * fields.
     */
    public final static Property<User> accessTokenTimeout = new Property<>(__INSTANCE, 8, 9, long.class, "accessTokenTimeout");

    public final static Property<User> refreshToken = new Property<>(__INSTANCE, 9, 10, String.class, "refreshToken");

    public final static Property<User> refreshTokenTimeout = new Property<>(__INSTANCE, 10, 11, long.class, "refreshTokenTimeout");

    public final static Property<User> openId = new Property<>(__INSTANCE, 11, 12, String.class, "openId");

    public final static Property<User> openid_h5 = new Property<>(__INSTANCE, 12, 13, String.class, "openid_h5");

    public final static Property<User> unionId = new Property<>(__INSTANCE, 13, 14, String.class, "unionId");

    public final static Property<User> lastLoginTimestamp = new Property<>(__INSTANCE, 14, 15, long.class, "lastLoginTimestamp");

    /**
     * Declared as byte, and written through one of the int slots of the closing put.
     */
    public final static Property<User> loginType = new Property<>(__INSTANCE, 15, 16, byte.class, "loginType");

    public final static Property<User> authorization = new Property<>(__INSTANCE, 16, 17, String.class, "authorization");

    public final static Property<User> isBind = new Property<>(__INSTANCE, 17, 18, int.class, "isBind");

    /**
     * A boolean field, which UserCursor writes as 1 for true and 0 for false.
     */
    public final static Property<User> isExpanded = new Property<>(__INSTANCE, 18, 19, boolean.class, "isExpanded");

    /**
     * Each property's position in this array equals its ordinal, so an entry belongs at the index
     * of its ordinal.
     */
    public final static Property<User>[] __ALL_PROPERTIES = new Property[]{
        id,
        userId,
        userName,
        mobileCode,
        imageUrl,
        nickName,
        location,
        accessToken,
        accessTokenTimeout,
        refreshToken,
        refreshTokenTimeout,
        openId,
        openid_h5,
        unionId,
        lastLoginTimestamp,
        loginType,
        authorization,
        isBind,
        isExpanded
    };

    public final static Property<User> __ID_PROPERTY = id;

    @Override
    public Class<User> getEntityClass() {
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
    public Property<User>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<User> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<User> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<User> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id straight from the entity; UserCursor.getId delegates here.
     */
    static final class UserIdGetter implements IdGetter<User> {
        @Override
        public long getId(User object) {
            return object.getId();
        }
    }

}
