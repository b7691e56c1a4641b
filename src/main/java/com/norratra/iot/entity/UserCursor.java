/*
 * Writes a User into the ObjectBox store through a native cursor. put reads every field through
 * the entity's getters and passes them in four successive collect calls: three batches of four
 * strings, then a closing call with the numeric fields and the entity id, which returns the stored
 * id. Property ids are cached from User_, and the Factory lets User_ create this cursor for a
 * transaction.
 */
package com.norratra.iot.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "User".
 */
public final class UserCursor extends Cursor<User> {


    /**
     * Shared getter from User_ that getId uses to read the entity's own id field.
     */
    private final static User_.UserIdGetter ID_GETTER = User_.__ID_GETTER;
    
    /**
     * Each constant is the property id from User_, the third argument of its Property, so userId
     * is 2 and refreshToken is 10.
     */
    private final static int __ID_userId = User_.userId.id;
    private final static int __ID_userName = User_.userName.id;
    private final static int __ID_mobileCode = User_.mobileCode.id;
    private final static int __ID_imageUrl = User_.imageUrl.id;
    private final static int __ID_nickName = User_.nickName.id;
    private final static int __ID_location = User_.location.id;
    private final static int __ID_accessToken = User_.accessToken.id;
    private final static int __ID_accessTokenTimeout = User_.accessTokenTimeout.id;
    private final static int __ID_refreshToken = User_.refreshToken.id;
    private final static int __ID_refreshTokenTimeout = User_.refreshTokenTimeout.id;
    private final static int __ID_openId = User_.openId.id;
    private final static int __ID_openid_h5 = User_.openid_h5.id;
    private final static int __ID_unionId = User_.unionId.id;
    private final static int __ID_lastLoginTimestamp = User_.lastLoginTimestamp.id;
    private final static int __ID_loginType = User_.loginType.id;
    private final static int __ID_authorization = User_.authorization.id;
    private final static int __ID_isBind = User_.isBind.id;
    private final static int __ID_isExpanded = User_.isExpanded.id;
    
    @Override
    public final long getId(User entity) {
        return ID_GETTER.getId(entity);
    }

    public UserCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, User_.__INSTANCE, boxStore);
    }

    @Override
    public final long put(User entity) {
        String userId = entity.getUserId();
        // A null string is sent with property id 0 instead of its real id, which leaves that slot
        // empty. For example, a user with no userName sends 0 and null as the second pair.
        int __id1 = userId != null ? __ID_userId : 0;
        String userName = entity.getUserName();
        int __id2 = userName != null ? __ID_userName : 0;
        String mobileCode = entity.getMobileCode();
        int __id3 = mobileCode != null ? __ID_mobileCode : 0;
        String imageUrl = entity.getImageUrl();
        int __id4 = imageUrl != null ? __ID_imageUrl : 0;

        // The first batch carries PUT_FLAG_FIRST and id 0. The entity id is only given on the last
        // call, which completes the write.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, userId, __id2, userName, __id3, mobileCode, __id4, imageUrl);

        String nickName = entity.getNickName();
        int __id5 = nickName != null ? __ID_nickName : 0;
        String location = entity.getLocation();
        int __id6 = location != null ? __ID_location : 0;
        String accessToken = entity.getAccessToken();
        int __id7 = accessToken != null ? __ID_accessToken : 0;
        String refreshToken = entity.getRefreshToken();
        int __id10 = refreshToken != null ? __ID_refreshToken : 0;

        // The middle batch has neither flag, so it only adds to the pending write.
        collect400000(cursor, 0, 0,
                __id5, nickName, __id6, location, __id7, accessToken, __id10, refreshToken);

        String openId = entity.getOpenId();
        int __id12 = openId != null ? __ID_openId : 0;
        String openid_h5 = entity.getOpenid_h5();
        int __id13 = openid_h5 != null ? __ID_openid_h5 : 0;
        String unionId = entity.getUnionId();
        int __id14 = unionId != null ? __ID_unionId : 0;
        String authorization = entity.getAuthorization();
        int __id17 = authorization != null ? __ID_authorization : 0;

        collect400000(cursor, 0, 0,
                __id12, openId, __id13, openid_h5, __id14, unionId, __id17, authorization);

        // The closing call fills its four string slots with 0 and null. It then writes the three
        // long timestamps, isBind, loginType, and isExpanded as 1 or 0, followed by two unused
        // zero slots. PUT_FLAG_COMPLETE finishes the object, and the store returns its id.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, null, 0, null, 0, null, 0, null,
                __ID_accessTokenTimeout,entity.getAccessTokenTimeout(),
                __ID_refreshTokenTimeout,entity.getRefreshTokenTimeout(),
                __ID_lastLoginTimestamp, entity.getLastLoginTimestamp(),
                __ID_isBind, entity.getIsBind(),
                __ID_loginType,entity.getLoginType(),
                __ID_isExpanded,entity.isExpanded()?1:0 ,
                0, 0, 0, 0);
        // The assigned id is written back so that a later put of the same object updates it
        // instead of inserting it again.
        entity.setId(__assignedId);
        return __assignedId;
    }
    /**
     * Creates this cursor for a transaction; User_ exposes one instance as its cursor factory.
     */
    static final class Factory implements CursorFactory<User> {
        @Override
        public Cursor<User> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserCursor(tx, cursor, boxStore);
        }
    }
}
