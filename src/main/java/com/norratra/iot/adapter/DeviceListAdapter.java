/*
 * Shows devices with a picture, custom name and an online or offline tip, and can switch each row
 * between a navigation arrow and a check mark. The picture comes from the device's type, which is
 * looked up by type id and decoded from Base64 for Glide. The checkMode flag is shared by every
 * row and read on each bind.
 */
package com.norratra.iot.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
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

public class DeviceListAdapter extends BaseQuickAdapter<DeviceInfos, BaseViewHolder> {

    /**
     * When true, rows show ivChecked, which reflects the item's checked flag, and hide the arrow.
     */
    private boolean checkMode;
    private int onlineColor;
    private int offlineColor;

    public DeviceListAdapter(@Nullable List<DeviceInfos> data, Context context) {
        super(R.layout.item_list_device, data);
        // The colors are resolved once from the given context and reused by each bind.
        onlineColor = ContextCompat.getColor(context, R.color.cyan16);
        offlineColor = ContextCompat.getColor(context, R.color.gray99);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfos item) {
        convertDevice(helper, item);
    }

    /**
     * This only stores the flag. Rows already on screen keep their look until the caller notifies
     * the adapter and they are bound again.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
    }

    protected void convertDevice(BaseViewHolder helper, DeviceInfos item) {
        DeviceType deviceType = App.deviceTypes.get(item.getDeviceTypeId());
        if (deviceType != null && deviceType.getDeviceImg() != null) {
            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            ImageView imageView = helper.getView(R.id.ivDevicePicture);
            RequestOptions options = new RequestOptions().signature(new ObjectKey(item.getDeviceTypeId()));
            Glide.with(imageView).load(bytes).apply(options).into(imageView);
        } else {
            // Clears the picture, for an unknown type or one without an image, so a recycled row
            // does not show another type's image.
            helper.setImageResource(R.id.ivDevicePicture, 0);
        }

        helper.setText(R.id.tvDeviceName, item.getCustomName());

        // Only the exact text ONLINE counts as online. Null or any other value shows the offline
        // tip in the offline color.
        if ("ONLINE".equals(item.getStatus())) {
            helper.setText(R.id.tvTips, R.string.online);
            helper.setTextColor(R.id.tvTips, onlineColor);
        } else {
            helper.setText(R.id.tvTips, R.string.offline);
            helper.setTextColor(R.id.tvTips, offlineColor);
        }

        // Both views are set in each branch because a recycled row may come from the other mode.
        if (checkMode) {
            helper.setVisible(R.id.ivChecked, true);
            helper.setVisible(R.id.ivArrow, false);
            helper.setImageResource(R.id.ivChecked, item.isChecked() ? R.mipmap.ic_device_checked : R.mipmap.ic_device_unchecked);
        } else {
            helper.setVisible(R.id.ivChecked, false);
            helper.setVisible(R.id.ivArrow, true);
        }
    }
}
