/*
 * Shows devices as rows of picture, custom name and a colored status line. Each bind looks the
 * device's type up by type id to get its Base64 picture, decodes it and hands the bytes to Glide.
 * Devices of type BYGI401G get a text built from the energy_quantity string and their status
 * value, and every other device gets an online or offline label.
 */
package com.norratra.iot.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceType;

import java.util.List;

public class AvailableDeviceListAdapter extends BaseQuickAdapter<DeviceInfos, BaseViewHolder> {

    /**
     * Resolved once in the constructor from the given context and reused by every bind.
     */
    private int onlineColor;
    private int offlineColor;

    public AvailableDeviceListAdapter(List<DeviceInfos> deviceInfosList, Context context) {
        super(R.layout.item_available_device_list, deviceInfosList);
        onlineColor = ContextCompat.getColor(context, R.color.green);
        offlineColor = ContextCompat.getColor(context, R.color.red);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfos item) {
        convertDevice(helper, item);
    }

    protected void convertDevice(BaseViewHolder helper, DeviceInfos item) {
        DeviceType deviceType = App.deviceTypes.get(item.getDeviceTypeId());
        ImageView imageView = helper.getView(R.id.ivDevicePicture);
        if (deviceType != null && deviceType.getDeviceImg() != null) {
            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            // The signature ties this load's cache key to the type id, so devices of one type load
            // under the same key. A string that is not valid Base64 makes decode throw
            // IllegalArgumentException out of the bind.
            RequestOptions options = new RequestOptions().signature(new ObjectKey(item.getDeviceTypeId()));
            Glide.with(imageView).load(bytes).apply(options).into(imageView);
        } else {
            // Resource 0 clears the image, for an unknown type or one without an image, so a
            // recycled row does not keep another device's picture.
            imageView.setImageResource(0);
        }

        // Registers a child click on the name, which the library reports through the adapter's
        // item child click listener.
        helper.setText(R.id.tvDeviceName, item.getCustomName())
                .addOnClickListener(R.id.tvDeviceName);

        if ("BYGI401G".equals(item.getDeviceTypeId())) {       // 能量棒
            String energyQuantity = mContext.getString(R.string.energy_quantity);
            // The match is on exact text. Null or "0%" reads as low in the offline color, while
            // any other value, such as "5%" or "0.0%", reads as enough in the online color.
            if (item.getDeviceStatusValue() == null || "0%".equals(item.getDeviceStatusValue())) {
                helper.setText(R.id.tvDeviceState, energyQuantity + mContext.getString(R.string.low))
                        .setTextColor(R.id.tvDeviceState, offlineColor);
            } else {
                helper.setText(R.id.tvDeviceState, energyQuantity + mContext.getString(R.string.enough))
                        .setTextColor(R.id.tvDeviceState, onlineColor);
            }
        } else {
            // The comparison is case-sensitive and puts the constant first, so a null status falls
            // through to offline.
            if ("ONLINE".equals(item.getStatus())) {
                helper.setText(R.id.tvDeviceState, R.string.online)
                        .setTextColor(R.id.tvDeviceState, onlineColor);
            } else {
                helper.setText(R.id.tvDeviceState, R.string.offline)
                        .setTextColor(R.id.tvDeviceState, offlineColor);
            }
        }
    }
}
