package com.norratra.iot.adapter;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.widget.ImageView;

import com.a.a.c_2;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceType;

import java.util.List;

/**
 * Devices listed for a room, each with a switch image.
 */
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
        // Without a type or its image, the picture view is left untouched.
        if (deviceType != null && deviceType.getDeviceImg() != null) {
            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            ImageView imageView = helper.getView(R.id.ivDevicePicture);
            com.a.a.g.d options = new com.a.a.g.d().b(new com.a.a.h.b_2(item.getDeviceTypeId()));
            c_2.a(imageView).a(bytes).a(options).a(imageView);
        }

        helper.setText(R.id.tvDeviceName, item.getCustomName());
        // The switch image mirrors isChecked().
        helper.setImageResource(R.id.ivSwitch, item.isChecked() ? R.mipmap.cb_turn_on : R.mipmap.cb_turn_off);
    }
}
