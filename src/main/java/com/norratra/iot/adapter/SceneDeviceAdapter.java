/*
 * Binds the devices of a scene into swipeable RecyclerView rows through BaseQuickAdapter, which
 * calls convert for each row it shows. Each row shows the device-type picture, looked up by type
 * id in the app-wide type map, along with the device's custom name and a localized enabled or
 * disabled label. The delete button reports clicks through the adapter's child-click callback, and
 * the swipe listener is replaced on every bind.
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
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.SimpleSwipeListener;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceType;

import java.util.List;

public class SceneDeviceAdapter extends BaseQuickAdapter<DeviceInfos,BaseViewHolder>{

    public SceneDeviceAdapter(@Nullable List<DeviceInfos> data) {
        super(R.layout.item_scene_device, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, DeviceInfos deviceInfos) {
        bindDevice(viewHolder, deviceInfos);
    }

    protected void bindDevice(final BaseViewHolder viewHolder, DeviceInfos deviceInfos){
        // The type comes from the app-wide App.deviceTypes map. If the type is not in the map, or
        // it has no image, the picture is cleared, so a recycled row does not keep another's.
        DeviceType deviceType = App.deviceTypes.get(deviceInfos.getDeviceTypeId());
        if(deviceType!=null && deviceType.getDeviceImg()!=null){
            byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
            ImageView imgView = viewHolder.getView(R.id.devicePic);
            // Keying Glide's cache on the type id lets rows of the same type share one cached
            // image.
            RequestOptions options = new RequestOptions().signature(new ObjectKey(deviceInfos.getDeviceTypeId()));
            Glide.with(imgView).load(bytes).apply(options).into(imgView);
        }else{
            viewHolder.setImageResource(R.id.devicePic, 0);
        }
        // Only the exact text "enable" selects the enabled label. Any other status, null included,
        // shows disabled, because equals is called on the literal.
        int resId = "enable".equals(deviceInfos.getDeviceStatus())?R.string.enable:R.string.disable;
        viewHolder.setText(R.id.expectState, resId)
                .setText(R.id.deviceName,deviceInfos.getCustomName())
                .addOnClickListener(R.id.delete);

        SwipeLayout swipeLayout = viewHolder.getView(R.id.swipeLayout);
        // A recycled row drops the listener its earlier bind added, so one fires per swipe.
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag(R.id.swipeLayout));
        // When a swipe starts to open or to close, the row's item view gets the tag true. The row
        // keeps that tag afterward.
        SwipeLayout.SwipeListener swipeListener = new SimpleSwipeListener(){
            @Override
            public void onStartOpen(SwipeLayout layout) {
                super.onStartOpen(layout);
                System.out.println(">>>onStartOpen");
                viewHolder.itemView.setTag(true);
            }
            @Override
            public void onStartClose(SwipeLayout layout) {
                super.onStartClose(layout);
                System.out.println(">>>onStartClose");
                viewHolder.itemView.setTag(true);
            }
        };
        // The listener is stored under the layout's own id as key, which is where the next bind of
        // this view looks for it in order to remove it.
        swipeLayout.setTag(R.id.swipeLayout, swipeListener);
        swipeLayout.addSwipeListener(swipeListener);
    }
}
