/*
 * Shows each room as an icon decoded from its Base64 string and loaded by Glide, tinted one color
 * when the room is checked and another when it is not.
 */
package com.norratra.iot.adapter;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.Room;

import java.util.List;

public class AvailableRoomListAdapter extends BaseQuickAdapter<Room, BaseViewHolder> {

    public AvailableRoomListAdapter(@Nullable List<Room> data) {
        super(R.layout.item_available_room_left_side, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Room item) {
        convertRoom(helper, item);
    }

    protected void convertRoom(BaseViewHolder helper, Room item) {
        // Decoding happens before the view is touched, so a string that is not valid Base64 throws
        // IllegalArgumentException and leaves this row unchanged.
        byte[] imgBytes = Base64.decode(item.getIcon(), Base64.DEFAULT);
        ImageView imageView = helper.getView(R.id.ivRoomIcon);
        String imgColor = item.isChecked() ? "#16C1A9" : "#666666";
        imageView.setColorFilter(Color.parseColor(imgColor));

        // The signature keys the load by room id rather than by the bytes, and the new Glide
        // request replaces whatever the recycled view was loading.
        RequestOptions options = new RequestOptions().signature(new ObjectKey(item.getId()));
        Glide.with(imageView).load(imgBytes).apply(options).into(imageView);
    }
}
