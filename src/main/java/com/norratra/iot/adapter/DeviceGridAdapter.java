/*
 * Fills a grid with device types, one cell per entry, each showing an image and a description.
 * Cells are reused through a holder kept in the view's tag. The image field holds Base64 text,
 * which is decoded to bytes and handed to Glide. Entries without an image show a bundled default
 * picture.
 */
package com.norratra.iot.adapter;

import android.app.Activity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.norratra.iot.R;
import com.norratra.iot.entity.DeviceType;

import java.util.List;

public class DeviceGridAdapter extends BaseAdapter{

    private Activity activity;
    private List<DeviceType> deviceTypes;

    public DeviceGridAdapter(Activity activity, List<DeviceType> deviceTypes){
        this.activity = activity;
        this.deviceTypes = deviceTypes;
    }

    @Override
    public int getCount() {
        return deviceTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridDeviceViewHolder deviceViewHolder;
        if(convertView==null){
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_grid_device, null, false);
            deviceViewHolder = new GridDeviceViewHolder(convertView);
            convertView.setTag(deviceViewHolder);
        }else{
            deviceViewHolder = (GridDeviceViewHolder) convertView.getTag();
        }

        deviceViewHolder.bind(deviceTypes.get(position));

        return convertView;
    }


    class GridDeviceViewHolder {
        ImageView picture;
        TextView name;

        GridDeviceViewHolder(View convertView) {
            picture = convertView.findViewById(R.id.ivDevicePicture);
            name = convertView.findViewById(R.id.tvDeviceName);
        }

        void bind(DeviceType deviceType) {
            // A null or empty image string takes the else branch, so a recycled cell still gets
            // its picture replaced.
            if(deviceType.getDeviceImg()!=null && !deviceType.getDeviceImg().isEmpty()){
                // The placeholder shows while Glide decodes the bytes. The signature makes the
                // type id part of Glide's cache key, so cells of the same type share one cached
                // result.
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.pic_device_brqa801w)
                        .signature(new ObjectKey(deviceType.getDeviceTypeId()));
                byte[] bytes = Base64.decode(deviceType.getDeviceImg(), Base64.DEFAULT);
                Glide.with(activity).load(bytes).apply(options).into(picture);
            }else{
                Glide.with(activity).load(R.mipmap.pic_device_brqa801w).into(picture);
            }

            name.setText(deviceType.getDeviceDesc());
        }
    }
}
