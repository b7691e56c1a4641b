/*
 * Shows the room icons to choose from, and each icon is a drawable resource taken from its room.
 */
package com.norratra.iot.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.Room;

import java.util.List;

public class RoomIconAdapter extends BaseQuickAdapter<Room, BaseViewHolder> {

    public RoomIconAdapter(@Nullable List<Room> data) {
        super(R.layout.item_choose_room_icon, data);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void convert(BaseViewHolder helper, Room item) {
        convertRoom(helper, item);
    }

    protected void convertRoom(BaseViewHolder helper, Room item) {
        helper.setImageResource(R.id.ivRoomIcon, item.getPicRes());
    }
}
