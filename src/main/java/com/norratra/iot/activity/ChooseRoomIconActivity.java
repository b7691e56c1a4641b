/*
 * Offers eleven preset room types in a four-column grid. A tap opens EditRoomActivity in add mode
 * with a room name that does not clash with the existing rooms and with the preset's icon as
 * Base64 PNG. The existing rooms come from App.get("roomList"); when that list is absent the tap
 * does nothing.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ImageUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.RoomIconAdapter;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.Room;

import java.util.ArrayList;
import java.util.List;

public class ChooseRoomIconActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private ImageView backButton;
    private TextView titleView;

    private List<Room> rooms = new ArrayList<>();
    private RoomIconAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_room_icon;
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.tvTitle);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.add_room);

        // Each Room pairs a localized name with its icon resource; the name seeds the new room's
        // name and the resource is encoded into the icon extra.
        rooms.add(new Room(getString(R.string.living_room), R.mipmap.ic_living_room_choose));
        rooms.add(new Room(getString(R.string.kitchen), R.mipmap.ic_kitchen_choose));
        rooms.add(new Room(getString(R.string.bedroom), R.mipmap.ic_bedroom_choose));
        rooms.add(new Room(getString(R.string.toilet), R.mipmap.ic_toilet_choose));
        rooms.add(new Room(getString(R.string.gym), R.mipmap.ic_gym_choose));
        rooms.add(new Room(getString(R.string.children_room), R.mipmap.ic_children_room_choose));
        rooms.add(new Room(getString(R.string.office), R.mipmap.ic_office_choose));
        rooms.add(new Room(getString(R.string.bathroom), R.mipmap.ic_bath_room_choose));
        rooms.add(new Room(getString(R.string.balcony), R.mipmap.ic_balcony_choose));
        rooms.add(new Room(getString(R.string.game_room), R.mipmap.ic_game_room_choose));
        rooms.add(new Room(getString(R.string.reading_room), R.mipmap.ic_reading_room_choose));
        adapter = new RoomIconAdapter(rooms);
        recyclerView.setAdapter(adapter);
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Intent intent = new Intent(this, EditRoomActivity.class);
        Room room = rooms.get(position);
        List<Room> roomList = App.get("roomList");
        // Without the shared room list no clash check is possible, so the tap is ignored.
        if (roomList == null) return;
        // Starting from counter 0 tries the plain name first.
        intent.putExtra("roomName", uniqueRoomName(room.getRoomName(), 0, roomList));

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), room.getPicRes());
        // The resource bitmap is compressed to PNG and Base64-encoded with DEFAULT flags, which
        // insert line breaks, so the receiving screen has to decode it with compatible flags.
        byte[] bytes = ImageUtils.bitmap2Bytes(bitmap, Bitmap.CompressFormat.PNG);
        intent.putExtra("roomIcon", Base64.encodeToString(bytes, Base64.DEFAULT));
        intent.putExtra("action", "add");
        startActivity(intent);
    }

    /**
     * Returns origin when no room has that name; otherwise it tries origin1, origin2 and so on,
     * recursing once per clash, and returns the first free one. Example: with rooms Kitchen and
     * Kitchen1, call 0 finds Kitchen taken, call 1 finds Kitchen1 taken, and call 2 returns
     * Kitchen2. The counter is appended without a separator.
     */
    private String uniqueRoomName(String origin, int i, List<Room> roomList) {
        String newName = origin;
        if (i > 0) {
            newName = origin + i;
        }
        for (Room room : roomList) {
            if (room.getRoomName().equals(newName)) {
                return uniqueRoomName(origin, ++i, roomList);
            }
        }
        return newName;
    }
}
