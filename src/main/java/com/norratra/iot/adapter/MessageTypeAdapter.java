/*
 * Shows one row per message category, with a title, a description, time difference text, a
 * drawable icon and an unread dot.
 */
package com.norratra.iot.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.MessageType;

import java.util.List;

public class MessageTypeAdapter extends BaseQuickAdapter<MessageType, BaseViewHolder> {

    public MessageTypeAdapter(@Nullable List<MessageType> data) {
        super(R.layout.item_message_type, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageType item) {
        convertMessageType(helper, item);
    }

    protected void convertMessageType(BaseViewHolder helper, MessageType item) {
        // Every field is set on each bind. The dot appears only when readStatus is exactly 0, so
        // any nonzero value, such as 1, hides it.
        helper.setText(R.id.messageType, item.getTitle())
                .setText(R.id.tips, item.getDescription())
                .setText(R.id.time, item.getTimeDiff())
                .setImageResource(R.id.messageTypeIcon, item.getIcon())
                .setVisible(R.id.emphasize, item.getReadStatus() == 0);
    }
}
