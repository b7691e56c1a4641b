/*
 * Renders one message row for each of three message kinds: share messages, alarms and all others.
 * Each branch fills the device name and the scope line and records a device type id. After the
 * branches the icon is cleared, and when that id names a known type with an image, the type's
 * Base64 picture is loaded with Glide. Content and extras are cast to a fixed class for each kind,
 * so a payload of another class fails with ClassCastException.
 */
package com.norratra.iot.adapter;

import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.MessageType;
import com.norratra.iot.entity.NormalContent;
import com.norratra.iot.entity.ShareDeviceParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends BaseQuickAdapter<MessageType, BaseViewHolder> {

    public MessageListAdapter(List<MessageType> data) {
        super(R.layout.item_message, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageType item) {
        convertMessage(helper, item);
    }

    protected void convertMessage(BaseViewHolder helper, MessageType item) {
        // createAt is read as epoch milliseconds and shown as year-month-day with 24-hour time in
        // the device's time zone. The unread dot is shown only when readStatus is exactly 0.
        String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(item.getCreateAt()));
        helper.setText(R.id.messageTitle, item.getMsgTitle())
                .setVisible(R.id.emphasize, item.getReadStatus() == 0)
                .setText(R.id.time, createTime);

        // This stays null when share params are absent or empty, and then the icon stays cleared.
        String deviceTypeId = null;

        // Share messages carry ShareDeviceParams in content. Only the first listed device is
        // shown, and an empty list shows none.
        if ("ShareMessage".equals(item.getType())) {                // 设备分享相关的信息
            ShareDeviceParams contentBean = (ShareDeviceParams) item.getContent();
            List<ShareDeviceParams.DeviceNamesBean> deviceNames = contentBean.getParams();
            if (deviceNames != null && !deviceNames.isEmpty()) {
                helper.setText(R.id.device, deviceNames.get(0).getCustomName());
                deviceTypeId = deviceNames.get(0).getDeviceTypeId();
            }

            if ("DeviceShare".equals(contentBean.getType())) {
                // A receiveStatus above 0 shows the accepted label in gray99 with the circle
                // hidden. Exactly 0 shows accept, the circle and cyan16. A negative value shows
                // accept in cyan16 with no circle.
                helper.setText(R.id.scope, item.getReceiveStatus() > 0 ? R.string.accepted : R.string.accept)
                        .setVisible(R.id.circle, item.getReceiveStatus() == 0)
                        .addOnClickListener(R.id.circle);
                int scopeColor = (item.getReceiveStatus() > 0) ? R.color.gray99 : R.color.cyan16;
                helper.setTextColor(R.id.scope, ContextCompat.getColor(helper.itemView.getContext(), scopeColor));
            } else {
                // Other share types blank the scope and hide the circle, so a recycled DeviceShare
                // row does not carry its button over.
                helper.setText(R.id.scope, "")
                        .setVisible(R.id.circle, false);
            }
        } else if ("Alarm".equals(item.getType())) {
            // Alarm details are read from extras, not from content. The place takes the device
            // name's color back, as a recycled share row may have colored it.
            NormalContent normalContent = (NormalContent) item.getExtras();
            helper.setText(R.id.device, normalContent.getCustomName())
                    .setText(R.id.scope, normalContent.getPlace())
                    .setTextColor(R.id.scope, ((TextView) helper.getView(R.id.device)).getCurrentTextColor())
                    .setVisible(R.id.circle, false);

            deviceTypeId = normalContent.getDeviceTypeId();
        } else {
            // Every other message type keeps its NormalContent in content, unlike alarms, which
            // keep it in extras.
            NormalContent normalContent = (NormalContent) item.getContent();
            helper.setText(R.id.device, normalContent.getCustomName())
                    .setText(R.id.scope, normalContent.getPlace())
                    .setTextColor(R.id.scope, ((TextView) helper.getView(R.id.device)).getCurrentTextColor())
                    .setVisible(R.id.circle, false);

            deviceTypeId = normalContent.getDeviceTypeId();
        }

        // Cleared first because rows are recycled; only a known type's image is loaded below.
        helper.setImageResource(R.id.messageIcon, 0);
        if (deviceTypeId != null) {
            DeviceType deviceType = App.deviceTypes.get(deviceTypeId);
            if (deviceType != null && deviceType.getDeviceImg() != null) {

                byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
                ImageView imageView = helper.getView(R.id.messageIcon);
                RequestOptions options = new RequestOptions().signature(new ObjectKey(deviceTypeId));
                // The request is bound to the row view's lifecycle and keyed by the type id, so
                // all messages about one type share a cache key.
                Glide.with(helper.itemView).load(bytes).apply(options).into(imageView);
            }
        }
    }
}
