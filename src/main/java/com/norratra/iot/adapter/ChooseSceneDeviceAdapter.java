/*
 * Lists devices for picking in a scene, and each row shows its type's picture and the device's
 * custom name. The picture comes from the type looked up by id, decoded from Base64 and loaded
 * with Glide under a signature made from the type id.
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
        // is cleared, so a recycled row does not keep another device's picture.
        if (deviceType != null && deviceType.getDeviceImg() != null) {

            // The view is fetched only in this branch. The else branch clears the same view by id
            // through the helper.
            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            ImageView imageView = helper.getView(R.id.devicePic);
            RequestOptions options = new RequestOptions().signature(new ObjectKey(item.getDeviceTypeId()));
            Glide.with(imageView).load(bytes).apply(options).into(imageView);
        } else {
            helper.setImageResource(R.id.devicePic, 0);
        }
        // The name is set whether or not a picture was found, so rows of unknown types still show
        // their text.
        helper.setText(R.id.deviceName, item.getCustomName());
    }
}
