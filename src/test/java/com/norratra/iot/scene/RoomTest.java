/*
 * Drives the room screens against the cloud: each test signs up a fresh account, seeds devices and
 * rooms through cloud calls, opens the room list from home, acts by clicks, typing and long
 * presses, then checks both the views and what the cloud reports. openRooms fills main, rooms and
 * list, which empty() and the row lookups read, so it must run first. Changes made from another
 * phone are simulated by calling cloudApi directly while a screen is open.
 */
package com.norratra.iot.scene;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norratra.iot.R;
import com.norratra.iot.activity.ChooseRoomIconActivity;
import com.norratra.iot.activity.EditRoomActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.MyRoomActivity;
import com.norratra.iot.callback.Callbacks;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.Room;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rooms: see them (J43), create (J44), edit (J45) and delete (J46). */
public class RoomTest extends Screens {

    private MainActivity main;
    private MyRoomActivity rooms;
    private RecyclerView list;

    /** A room made through the app's own call, as the room editor makes it. */
    private List<Room> onServer() {
        // Asks the cloud for the account's current rooms and blocks until call hands back the
        // reply; deleteRooms takes index 1 of it as room "B".
        return Screens.<List<Room>>call(a -> cloudApi.getRoomList(a));
    }

    /** Home's room settings icon opens the room list, which loads. */
    private void openRooms(int count) {
        main = launch(MainActivity.class);
        click(main, R.id.ivRoomSettings);
        rooms = next(MyRoomActivity.class);
        list = rooms.findViewById(R.id.recyclerView);
        // With a count of 0 there are no rows to count, so the wait is for the empty-room text;
        // otherwise it waits until the adapter exists and holds exactly count rows, so
        // openRooms(3) returns once all three rooms are listed.
        waitFor(() -> count == 0 ? empty() != null : list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    /** The room the cloud has the device in. */
    private String place(String device) {
        // Scans every device on the cloud and returns the place of the first whose name matches; a
        // device in no room yields null, which editRoom expects, while an unknown name fails the
        // test with that name.
        for (DeviceInfos d : Screens.<List<DeviceInfos>>call(a -> cloudApi.getAllDevices(a))) {
            if (d.getDeviceName().equals(device)) {
                return d.getPlace();
            }
        }
        throw new AssertionError(device);
    }

    private View empty() {
        // Searches the whole window and gives null when the text is absent, which is why callers
        // test for null before isShown.
        return find(rooms.getWindow().getDecorView(), text(R.string.there_is_no_room_added));
    }

    @Test
    public void seeRooms() throws IOException {
        signUp(newPhone(), "abc123");
        room("Study", bindDevice(0));
        openRooms(1);
        View study = row(list, 0);
        assertEquals("Study", label(study, R.id.tvRoomName));
        assertEquals(text(R.string.device_amount, 1), label(study, R.id.tvDeviceCount));
        study.performClick();
        assertEquals("Study", label(next(EditRoomActivity.class), R.id.edtRoomName));
    }

    @Test
    public void createRoom() {
        signUp(newPhone(), "abc123");
        String device = bindDevice(0);
        // A second device, so the editor's device list reaches the two rows waited for below.
        bindDevice(2);
        openRooms(0);
        assertTrue(empty().isShown());
        click(rooms, R.id.actionRight);
        ChooseRoomIconActivity icons = next(ChooseRoomIconActivity.class);
        // Row 1 of the icon chooser leads to an editor prefilled with the kitchen name, as checked
        // next.
        row(icons, R.id.recyclerView, 1).performClick();
        EditRoomActivity edit = next(EditRoomActivity.class);
        String kitchen = text(R.string.kitchen);
        assertEquals(kitchen, label(edit, R.id.edtRoomName));
        RecyclerView devices = edit.findViewById(R.id.recyclerView);
        waitFor(() -> devices.getAdapter().getItemCount() == 2);
        type(edit, R.id.edtRoomName, " ");
        click(edit, R.id.actionRight);
        assertEquals(text(R.string.room_name_is_not_set), lastToast());
        type(edit, R.id.edtRoomName, kitchen);
        // Ticks row 0, the first bound device; place(device) further on expects it in the kitchen.
        row(devices, 0).performClick();
        click(edit, R.id.actionRight);
        close(edit);
        close(icons);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(text(R.string.device_amount, 1), label(row(list, 0), R.id.tvDeviceCount));
        assertFalse(empty().isShown());
        assertEquals(kitchen, place(device));
        // A second kitchen is offered as "Kitchen1"; named "Kitchen" again, the cloud refuses it.
        click(rooms, R.id.actionRight);
        row(next(ChooseRoomIconActivity.class), R.id.recyclerView, 1).performClick();
        edit = next(EditRoomActivity.class);
        assertEquals(kitchen + "1", label(edit, R.id.edtRoomName));
        type(edit, R.id.edtRoomName, kitchen);
        click(edit, R.id.actionRight);
        // Polled, as the refusal of a duplicate name comes only with the cloud's reply.
        waitFor(() -> text(R.string.build_fail_cause_may_have_same_room_name).equals(lastToast()));
        // Back on home, its room column (all devices, shared, then the rooms) has the new room.
        click(rooms, R.id.back);
        close(rooms);
        RecyclerView column = main.findViewById(R.id.roomListRcv);
        waitFor(() -> column.getAdapter().getItemCount() == 3);
    }

    @Test
    public void editRoom() throws IOException {
        signUp(newPhone(), "abc123");
        String inStudy = bindDevice(0), free = bindDevice(2);
        room("Study", inStudy);
        room("Den");
        openRooms(2);
        row(list, 0).performClick();
        EditRoomActivity edit = next(EditRoomActivity.class);
        RecyclerView devices = edit.findViewById(R.id.recyclerView);
        waitFor(() -> devices.getAdapter().getItemCount() == 2);
        // Clicking both rows flips each device: inStudy leaves the room and free joins it, as the
        // two place checks at the end expect.
        row(devices, 0).performClick();
        row(devices, 1).performClick();
        type(edit, R.id.edtRoomName, "Den");
        click(edit, R.id.actionRight);
        // "Den" is taken, so the cloud refuses the rename and the editor stays open for the next
        // try.
        waitFor(() -> text(R.string.modify_fail).equals(lastToast()));
        type(edit, R.id.edtRoomName, "Office");
        click(edit, R.id.actionRight);
        close(edit);
        waitFor(() -> "Office".equals(label(row(list, 0), R.id.tvRoomName)));
        assertNull(place(inStudy));
        assertEquals("Office", place(free));
    }

    @Test
    public void deleteRooms() throws IOException {
        signUp(newPhone(), "abc123");
        room("A");
        room("B");
        room("C");
        openRooms(3);
        // "B" was deleted on another phone meanwhile.
        AtomicBoolean done = new AtomicBoolean();
        // Only onDeleted acts, setting done; waitFor(done::get) then blocks until the cloud has
        // removed "B" while the list still shows it.
        cloudApi.deleteRooms(new Callbacks.LifecycleCallback() {
            public void onDeleted() {
                done.set(true);
            }

            public void onDeleteFailed() {
            }

            public void showToast(int resId) {
            }
        }, onServer().get(1).getId());
        waitFor(done::get);
        // A long press enters selection with the stale "B" row checked, so the title counts one.
        row(list, 1).performLongClick();
        assertEquals(text(R.string.checked_some_item, 1), label(rooms, R.id.tvTitle));
        click(rooms, R.id.delete);
        waitFor(() -> text(R.string.delete_fail).equals(lastToast()));
        click(rooms, R.id.cancel);
        assertEquals(text(R.string.room_manage), label(rooms, R.id.tvTitle));
        row(list, 0).performLongClick();
        // In selection mode actionRight checks every row: three, because "B" is still listed after
        // its failed delete.
        click(rooms, R.id.actionRight);
        assertEquals(text(R.string.checked_some_item, 3), label(rooms, R.id.tvTitle));
        click(rooms, R.id.delete);
        waitFor(() -> empty() != null && empty().isShown());
        assertEquals(0, onServer().size());
    }
}
