/*
 * Lists devices that can belong to a room. Each row shows the type's picture, the custom name and
 * a switch image that reflects the item's checked flag. The picture is found by looking the type
 * id up, decoding the type's Base64 image and loading it with Glide.
 */
package com.norratra.iot.adapter;

import android.support.annotation.Nullable;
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

public class DeviceListInRoomAdapter extends BaseQuickAdapter<DeviceInfos, BaseViewHolder> {

    public DeviceListInRoomAdapter(@Nullable List<DeviceInfos> data) {
        super(R.layout.item_add_device_in_room, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfos item) {
        convertDevice(helper, item);
    }

    protected void convertDevice(BaseViewHolder helper, DeviceInfos item) {
        DeviceType deviceType = App.deviceTypes.get(item.getDeviceTypeId());
        // Without a type or its image, the picture is cleared, so a recycled row does not keep
        // another device's.
        if (deviceType != null && deviceType.getDeviceImg() != null) {
            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            ImageView imageView = helper.getView(R.id.ivDevicePicture);
            // The signature ties the cache key to the type id, so devices of the same type load
            // under one key.
            RequestOptions options = new RequestOptions().signature(new ObjectKey(item.getDeviceTypeId()));
            Glide.with(imageView).load(bytes).apply(options).into(imageView);
        } else {
            helper.setImageResource(R.id.ivDevicePicture, 0);
        }

        helper.setText(R.id.tvDeviceName, item.getCustomName());
        // The switch is set on every bind from the item's flag, so changing the flag and rebinding
        // the row is enough to update it.
        helper.setImageResource(R.id.ivSwitch, item.isChecked() ? R.mipmap.cb_turn_on : R.mipmap.cb_turn_off);
    }
}
