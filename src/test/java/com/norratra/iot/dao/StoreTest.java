/*
 * Runs under Robolectric against the real App and its object store. It checks that the application
 * built from the manifest opens its prefs and store, that Wi-Fi rows are filtered by the current
 * user's id, and that putting the same entity twice updates one row rather than adding a second.
 */
package com.norratra.iot.dao;

import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.User;
import com.norratra.iot.entity.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void appStartsFromTheManifestAndOpensItsStore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.prefs);
        // A count of zero or more always holds, so this line only proves that the User box can be
        // opened and queried without throwing.
        assertTrue(App.boxStore.boxFor(User.class).count() >= 0);
    }

    @Test
    public void wifiIsFoundBySsidOnlyForItsUser() {
        App.currentUser = user("u1");
        Wifi wifi = new Wifi();
        wifi.setSsid("home");
        wifi.setPassword("secret88");
        wifi.setUserId("u1");
        WifiDao.getInstance().put(wifi);
        // App.currentUser is u1 here, matching the row's userId, so the stored row comes back with
        // its password.
        assertEquals("secret88", WifiDao.getInstance().findBySsid("home").getPassword());
        App.currentUser = user("u2");
        // Only the current user changed, yet the same SSID is now hidden, so findBySsid filters on
        // App.currentUser and not on the SSID alone.
        assertNull(WifiDao.getInstance().findBySsid("home"));
    }

    @Test
    public void deviceTypePutTwiceStaysOneRow() {
        EntityDao<DeviceType> dao = new EntityDao<>(DeviceType.class);
        DeviceType type = new DeviceType();
        long first = dao.put(type);
        // put writes the generated id back into the entity, so the second put below carries that
        // id and updates the existing row.
        assertEquals(first, type.getDid());
        dao.put(type);
        assertEquals(1, dao.getBox().count());
    }

    private static User user(String userId) {
        User user = new User();
        user.setUserId(userId);
        return user;
    }
}
