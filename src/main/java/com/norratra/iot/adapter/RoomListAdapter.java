/*
 * Lists rooms with an icon decoded from Base64 straight into a bitmap, the room's name and a
 * formatted device count. A shared checkMode flag switches the trailing image of every row from an
 * arrow to a check state.
 */
package com.norratra.iot.adapter;

import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.Room;

import java.util.List;

public class RoomListAdapter extends BaseQuickAdapter<Room, BaseViewHolder> {

    private boolean checkMode = false;

    public RoomListAdapter(@Nullable List<Room> data) {
        super(R.layout.item_room_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Room item) {
        convertRoom(helper, item);
    }

    /**
     * The whole list is rebound because every visible row must swap its trailing image at once.
     */
    public void setCheckMode(boolean multipleChoiceMode) {
        this.checkMode = multipleChoiceMode;
        notifyDataSetChanged();
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    protected void convertRoom(BaseViewHolder helper, Room item) {
        byte[] bytes = Base64.decode(item.getIcon(), Base64.DEFAULT);
        helper.setImageBitmap(R.id.ivRoomIcon, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        helper.setText(R.id.tvRoomName, item.getRoomName());

        TextView textView = helper.getView(R.id.tvDeviceCount);
        // The total fills the device_amount format string, so a room with 3 devices gets that
        // string formatted with 3.
        String deviceCount = textView.getContext().getString(R.string.device_amount, item.getDeviceTotal());
        helper.setText(R.id.tvDeviceCount, deviceCount);

        // The image is set in both modes because rows are recycled across mode changes.
        if (checkMode) {
            helper.setImageResource(R.id.cursorState, item.isChecked() ? R.mipmap.ic_check : R.mipmap.ic_uncheck);
        } else {
            helper.setImageResource(R.id.cursorState, R.mipmap.ic_arrow_right_gray);
        }
    }
}
