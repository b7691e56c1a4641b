/*
 * Builds the ObjectBox store configuration for the DeviceType, User and Wifi entities. builder()
 * serializes a fixed schema from getModel into bytes and passes them to a BoxStoreBuilder. It then
 * registers each entity's info object, so the schema here and the registered entities must
 * describe the same three types.
 */
package com.norratra.iot.entity;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // getModel runs first because the builder takes the finished model bytes in its
        // constructor. The three registrations that follow correspond to the three entity blocks
        // in getModel.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(DeviceType_.__INSTANCE);
        builder.entity(User_.__INSTANCE);
        builder.entity(Wifi_.__INSTANCE);

        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Each id is an (id, uid) pair. This last-entity pair repeats DeviceType's own pair, and
        // each entity's lastPropertyId repeats the pair of its final property (DeviceType 11, User
        // 19, Wifi 4). Adding an entity or a property therefore means advancing the matching
        // marker as well.
        modelBuilder.lastEntityId(9, 7183348343390557021L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        // Properties are declared with a name, a numeric type code and optional flags. entityDone
        // closes each entity block before the next one starts.
        ModelBuilder.EntityBuilder entity = modelBuilder.entity("DeviceType");
        entity.id(9, 7183348343390557021L).lastPropertyId(11, 8874339405763005399L);
        entity.flags(1);
        entity.property("did", 6).id(1, 7600174148267086737L).flags(1);
        entity.property("id", 9).id(2, 193325926710944149L);
        entity.property("deviceTypeId", 9).id(3, 2900554291282383831L);
        entity.property("productTypeId", 9).id(4, 581417780073673641L);
        entity.property("status", 9).id(5, 2146836806090617761L);
        entity.property("gmtCreate", 9).id(6, 1501045491315496021L);
        entity.property("gmtModified", 9).id(7, 5392076143999602911L);
        entity.property("deviceDesc", 9).id(8, 9173719120823052398L);
        entity.property("deviceImg", 9).id(9, 2438811507762938636L);
        entity.property("communicationType", 9).id(10, 6451811042654003872L);
        entity.property("binDeviceImg", 9).id(11, 8874339405763005399L);
        entity.entityDone();
        // The nineteen property names match the fields of the User class in declaration order,
        // from id to isExpanded. A field added to User therefore needs a matching property here
        // with the next property id.
        ModelBuilder.EntityBuilder userEntity = modelBuilder.entity("User");
        userEntity.id(8, 3375760001802640892L).lastPropertyId(19, 8922652504284668138L);
        userEntity.flags(1);
        userEntity.property("id", 6).id(1, 6899825594412812426L).flags(1);
        userEntity.property("userId", 9).id(2, 8016331194966365718L);
        userEntity.property("userName", 9).id(3, 3262102095297471274L);
        userEntity.property("mobileCode", 9).id(4, 5635414146450491072L);
        userEntity.property("imageUrl", 9).id(5, 1694284461300136437L);
        userEntity.property("nickName", 9).id(6, 7679505849972866517L);
        userEntity.property("location", 9).id(7, 377841573904092188L);
        userEntity.property("accessToken", 9).id(8, 6483820945507432984L);
        userEntity.property("accessTokenTimeout", 6).id(9, 1986879007959755783L).flags(4);
        userEntity.property("refreshToken", 9).id(10, 9112764788251744588L);
        userEntity.property("refreshTokenTimeout", 6).id(11, 2526569051072109114L).flags(4);
        userEntity.property("openId", 9).id(12, 652556431208268169L);
        userEntity.property("openid_h5", 9).id(13, 6012146619283914545L);
        userEntity.property("unionId", 9).id(14, 8600227648648134942L);
        userEntity.property("lastLoginTimestamp", 6).id(15, 189250144369148396L).flags(4);
        userEntity.property("loginType", 2).id(16, 5044681012470807755L).flags(4);
        userEntity.property("authorization", 9).id(17, 2101258222116779852L);
        userEntity.property("isBind", 5).id(18, 4803449745386425402L).flags(4);
        userEntity.property("isExpanded", 1).id(19, 8922652504284668138L).flags(4);
        userEntity.entityDone();
        // Wifi has entity id 1 while User and DeviceType use 8 and 9, so the highest id, the one
        // recorded by lastEntityId, belongs to DeviceType.
        ModelBuilder.EntityBuilder wifiEntity = modelBuilder.entity("Wifi");
        wifiEntity.id(1, 5428484706907137930L).lastPropertyId(4, 4374029982218722465L);
        wifiEntity.property("id", 6).id(1, 6288329858929738346L).flags(1);
        wifiEntity.property("ssid", 9).id(2, 5262629142304487972L);
        wifiEntity.property("password", 9).id(3, 7757094000727475255L);
        wifiEntity.property("userId", 9).id(4, 4374029982218722465L);
        wifiEntity.entityDone();
        return modelBuilder.build();
    }
}
