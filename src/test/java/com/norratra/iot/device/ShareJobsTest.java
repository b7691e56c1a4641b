package com.norratra.iot.device;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.DeviceShareActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.fragment.HomeFragment;
import com.norratra.iot.fragment.ShareToFragment;
import com.norratra.iot.fragment.ShareUserManagerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Inherits the helpers every test here leans on, so each test reads as a sequence of user steps.
 */
public class ShareJobsTest extends DeviceJobs {

    /** Types a phone into the share screen and sends it, as a user a moment after the last tap. */
    static void send(View shareTo, String phone) {
        // send returns as soon as the click is done, so any server answer has to be awaited by the
        // caller with waitFor.
        pause();
        ((TextView) shareTo.findViewById(R.id.accout)).setText(phone);
        shareTo.findViewById(R.id.send).performClick();
    }

    @Test
    public void shareDeviceWithAnotherUser() {
        signUp(newPhone(), "abc123");
        Object[] friend = session();
        home(imei(0));
        // me is read after home(imei(0)), and the test needs it to be a different user from
        // friend: sharing to friend[2] succeeds while sharing to me[2] is refused as sharing to
        // yourself.
        Object[] me = session();
        DeviceOperationActivity screen = open(0);
        screen.findViewById(R.id.rightTopImg).performClick();
        // rightTopImg pushes a ShareToFragment, whose view exists only after the transaction runs,
        // hence the second condition.
        waitFor(() -> top(screen) instanceof ShareToFragment && top(screen).getView() != null);
        View shareTo = top(screen).getView();
        // A seven-digit number fails the phone check. The toast is asserted right after the click
        // with no waitFor, so this refusal comes before any server round trip.
        send(shareTo, "1380000");
        assertEquals(text(R.string.mobile_phone_number_invalid), lastToast());
        // Index 2 of a session() array holds the phone used to reach that user.
        send(shareTo, (String) friend[2]);
        waitFor(() -> text(R.string.share_request_sent_and_wait_for_confirmation).equals(lastToast()));
        // A successful send clears the phone field, so the next send starts from an empty box.
        assertEquals("", text(shareTo, R.id.accout));

        // The server's refusals: yourself, nobody with that phone, someone who has it already.
        send(shareTo, (String) me[2]);
        // Unlike the two refusals that follow, this one is asserted without waiting, so it is
        // settled before any request completes.
        assertEquals(text(R.string.can_not_share_device_to_yourself), lastToast());
        // newPhone() gives a number no account has signed up with, so the answer is
        // user_not_exists.
        send(shareTo, newPhone());
        waitFor(() -> text(R.string.user_not_exists).equals(lastToast()));
        // The last refusal needs the friend to hold the device already: accept(friend) settles the
        // pending share, and use(me) comes back before the final send.
        accept(friend);
        use(me);
        send(shareTo, (String) friend[2]);
        waitFor(() -> text(R.string.the_other_party_already_owns_the_device_and_does_not_need_to_share_it).equals(lastToast()));
    }

    /**
     * Reaches the list through the pager adapter's getItem(tab) rather than the view hierarchy.
     * getView() stays null until that page has a view, which is why the first use in each test is
     * wrapped in waitFor.
     */
    static RecyclerView users(DeviceShareActivity screen, int tab) {
        ViewPager pages = screen.findViewById(R.id.viewPager);
        return ((ShareUserManagerFragment) ((android.support.v4.app.FragmentPagerAdapter) pages.getAdapter()).getItem(tab))
                .getView().findViewById(R.id.userRcv);
    }

    @Test
    public void manageTheUsersIShareWith() {
        signUp(newPhone(), "abc123");
        // Read while the friend is still signed in, so it is the name expected on my share list
        // later.
        String nick = App.currentUser.getNickName();
        Object[] friend = session();
        signUp(newPhone(), "abc123");
        String gas = imei(0), smoke = imei(1);
        bind(gas, smoke);
        Object[] me = session();
        // Two devices go to one friend, so the list opens with a single user row whose count reads
        // 2.
        share(me, friend, gas, smoke);
        use(me);
        MainActivity main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 1);
        row(tab(main, 1).getView().findViewById(R.id.settingsRcv), 1).performClick();
        DeviceShareActivity screen = follow(DeviceShareActivity.class);
        waitFor(() -> users(screen, 0).getAdapter() != null && row(users(screen, 0), 0).findViewById(R.id.userName) != null);
        assertEquals(nick, text(row(users(screen, 0), 0), R.id.userName));
        assertEquals(text(R.string.device_share_count, 2), text(row(users(screen, 0), 0), R.id.shareDeviceCount));
        // The user row is tapped twice and the list must end at three rows: the user plus the two
        // shared devices under it.
        row(users(screen, 0), 0).performClick();
        row(users(screen, 0), 0).performClick();
        waitFor(() -> users(screen, 0).getAdapter().getItemCount() == 3);
        // The count is checked again after settle(300), so a late change caused by the second tap
        // would fail the test.
        settle(300);
        assertEquals(3, users(screen, 0).getAdapter().getItemCount());
        assertEquals("烟雾报警器", text(row(users(screen, 0), 2), R.id.deviceName));

        // rightTop switches the list into edit mode, showing a delete button on the rows.
        screen.findViewById(R.id.rightTop).performClick();
        assertEquals(View.VISIBLE, row(users(screen, 0), 0).findViewById(R.id.delete).getVisibility());
        pause();
        // Row 2 is the second device. Removing it drops the list from three rows to two and the
        // user's count to 1.
        row(users(screen, 0), 2).findViewById(R.id.delete).performClick();
        waitFor(() -> users(screen, 0).getAdapter().getItemCount() == 2);
        assertEquals(text(R.string.device_share_count, 1), text(row(users(screen, 0), 0), R.id.shareDeviceCount));
        pause();
        // Deleting the user row ends the last share, so the list falls back to its single explain
        // row.
        row(users(screen, 0), 0).findViewById(R.id.delete).performClick();
        waitFor(() -> row(users(screen, 0), 0).findViewById(R.id.userName) == null);
        assertEquals(text(R.string.has_not_share_device_with_others), text(row(users(screen, 0), 0), R.id.explain));
    }

    /** A user without a picture, bound into the row of one with a picture, shows none. */
    @Test
    public void userWithoutPictureTakesNoneFromARecycledRow() throws Exception {
        signUp(newPhone(), "abc123");
        File picture = new File(app.getCacheDir(), "me.png");
        // An 8 by 8 RGB image written as PNG is enough for uploadAvatar to give the first account
        // a picture; assertNotNull checks the upload answered.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        assertNotNull(call(a -> cloudApi.uploadAvatar(picture, a)));
        Object[] pictured = session();
        signUp(newPhone(), "abc123");
        Object[] plain = session();
        signUp(newPhone(), "abc123");
        String gas = imei(0), smoke = imei(1);
        bind(gas, smoke);
        Object[] me = session();
        // The waitFor on a drawable in row 0 below relies on the pictured user landing in row 0.
        share(me, pictured, gas);
        share(me, plain, gas, smoke);
        use(me);
        DeviceShareActivity screen = launch(DeviceShareActivity.class);
        waitFor(() -> ((ImageView) row(users(screen, 0), 0).findViewById(R.id.userPic)).getDrawable() != null);
        screen.findViewById(R.id.rightTop).performClick();
        pause();
        // Removing the pictured user leaves one row, so the plain user is bound into the row view
        // that last showed a picture.
        row(users(screen, 0), 0).findViewById(R.id.delete).performClick();
        waitFor(() -> users(screen, 0).getAdapter().getItemCount() == 1);
        settle(500);
        pause();
        // Opening the plain user gives three rows (the user plus two devices). Deleting row 2 then
        // changes row 0's count to 1, which rebinds row 0.
        row(users(screen, 0), 0).performClick();
        waitFor(() -> users(screen, 0).getAdapter().getItemCount() == 3);
        pause();
        row(users(screen, 0), 2).findViewById(R.id.delete).performClick();
        waitFor(() -> text(row(users(screen, 0), 0), R.id.shareDeviceCount).equals(text(R.string.device_share_count, 1)));
        // After that rebind the picture must be empty, not left over from the earlier user.
        assertNull(((ImageView) row(users(screen, 0), 0).findViewById(R.id.userPic)).getDrawable());
    }

    @Test
    public void editWorksOnTheRecreatedScreen() {
        signUp(newPhone(), "abc123");
        Object[] friend = session();
        signUp(newPhone(), "abc123");
        String gas = imei(0);
        bind(gas);
        Object[] me = session();
        share(me, friend, gas);
        use(me);
        // Android recreates the open screen, e.g. when the system language changes; its pages come back as they were.
        ActivityController<DeviceShareActivity> controller = Robolectric.buildActivity(DeviceShareActivity.class).setup();
        controller.recreate();
        // controller.get() now returns the recreated instance, not the one setup() made.
        DeviceShareActivity screen = controller.get();
        // The list is taken from the fragment the manager restored, which is the page actually on
        // screen, rather than through users() and the adapter's getItem.
        RecyclerView shown = screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.userRcv);
        waitFor(() -> row(shown, 0).findViewById(R.id.userName) != null);
        screen.findViewById(R.id.rightTop).performClick();
        // Edit mode must reach that restored page, so delete shows on its first row.
        assertEquals(View.VISIBLE, row(shown, 0).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void recipientDropsASharerAndTheSharedRoomEmpties() {
        signUp(newPhone(), "abc123");
        // The owner's nickname is read before the second signUp, to match the row the recipient
        // sees later.
        String owner = App.currentUser.getNickName();
        String gas = imei(0);
        bind(gas);
        Object[] sharer = session();
        signUp(newPhone(), "abc123");
        Object[] me = session();
        share(sharer, me, gas);
        main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        RecyclerView rooms = home.getView().findViewById(R.id.roomListRcv);
        // Two rooms show here. Row 1 is opened and must list the shared device as its only entry.
        waitFor(() -> rooms.getAdapter().getItemCount() == 2);
        settle(300);
        row(rooms, 1).performClick();
        // list() is checked for null before its adapter, since the room's list may not be shown
        // yet.
        waitFor(() -> list() != null && list().getAdapter().getItemCount() == 1 && row(list(), 0).findViewById(R.id.tvDeviceName) != null);

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 1);
        row(tab(main, 1).getView().findViewById(R.id.settingsRcv), 1).performClick();
        DeviceShareActivity screen = follow(DeviceShareActivity.class);
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitFor(() -> users(screen, 1).getAdapter() != null && row(users(screen, 1), 0).findViewById(R.id.userName) != null);
        assertEquals(owner, text(row(users(screen, 1), 0), R.id.userName));
        screen.findViewById(R.id.rightTop).performClick();
        pause();
        // The recipient deletes the sharer, ending the share from its own side.
        row(users(screen, 1), 0).findViewById(R.id.delete).performClick();
        waitFor(() -> row(users(screen, 1), 0).findViewById(R.id.userName) == null);
        assertEquals(text(R.string.there_is_no_one_share_device_with_you), text(row(users(screen, 1), 0), R.id.explain));
        // Home's room list must update by itself and end on the same explain text.
        waitFor(() -> row(list(), 0).findViewById(R.id.explain) != null);
        assertEquals(text(R.string.there_is_no_one_share_device_with_you), text(row(list(), 0), R.id.explain));
    }
}
