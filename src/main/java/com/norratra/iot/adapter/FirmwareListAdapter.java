/*
 * Lists devices with their firmware upgrade status and decodes each picture straight into a bitmap
 * rather than through Glide. A row whose status text equals the localized upgrading string shows a
 * progress bar instead of the status text.
 */
package com.norratra.iot.adapter;

import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.FirmwareInfo;

import java.util.List;

public class FirmwareListAdapter extends BaseQuickAdapter<FirmwareInfo, BaseViewHolder> {

    public FirmwareListAdapter(@Nullable List<FirmwareInfo> data) {
        super(R.layout.item_firmware_upgrade, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FirmwareInfo item) {
        convertFirmware(helper, item);
    }

    protected void convertFirmware(BaseViewHolder helper, FirmwareInfo item) {
        // A null or empty picture string clears the image, so a recycled row does not keep
        // another device's picture.
        if (item.getDevicePicture() != null && !item.getDevicePicture().isEmpty()) {
            byte[] bytes = Base64.decode(item.getDevicePicture(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode, which leaves the image
            // empty. Invalid Base64 throws before this line is reached.
            helper.setImageBitmap(R.id.ivDevicePicture, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            helper.setImageResource(R.id.ivDevicePicture, 0);
        }

        helper.setText(R.id.tvDeviceName, item.getCustomName());
        helper.setText(R.id.tvUpgrade, item.getUpgradeStatus());

        String upgrading = helper.getView(R.id.tvUpgrade).getContext().getString(R.string.upgrading);
        // The match is on displayed text, so the status must hold exactly the localized string for
        // the current locale. Any other value shows the text and hides the bar.
        if (upgrading.equals(item.getUpgradeStatus())) {
            helper.setVisible(R.id.pbUpgrading, true);
            helper.setVisible(R.id.tvUpgrade, false);
        } else {
            helper.setVisible(R.id.pbUpgrading, false);
            helper.setVisible(R.id.tvUpgrade, true);
        }

        helper.addOnClickListener(R.id.tvUpgrade);
    }
}
