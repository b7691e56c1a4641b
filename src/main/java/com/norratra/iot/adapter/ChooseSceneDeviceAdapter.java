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
 * Device rows for picking scene devices, showing a picture and the custom name.
 */
public class ChooseSceneDeviceAdapter extends BaseQuickAdapter<DeviceInfos, BaseViewHolder> {

    public ChooseSceneDeviceAdapter(@Nullable List<DeviceInfos> data) {
        super(R.layout.item_choose_scene_device, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfos item) {
        convertDevice(helper, item);
    }

    protected void convertDevice(BaseViewHolder helper, DeviceInfos item) {
        DeviceType deviceType = App.deviceTypes.get(item.getDeviceTypeId());
        // The type and its image must both exist before decoding. If either is missing, the image
        // view is not touched.
        if (deviceType != null && deviceType.getDeviceImg() != null) {

            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            ImageView imageView = helper.getView(R.id.devicePic);
            com.a.a.g.d options = new com.a.a.g.d().b(new com.a.a.h.b_2(item.getDeviceTypeId()));
            c_2.a(imageView).a(bytes).a(options).a(imageView);
        }
        // The name is always set, even when no picture was bound.
        helper.setText(R.id.deviceName, item.getCustomName());
    }
}
