/*
 * Lists Wi-Fi devices in a ListView with two row kinds, chosen per item by its remarks text. A
 * device with empty remarks gets a plain row with the tips line hidden. A device with remarks gets
 * a row whose tips line shows those remarks in two colors, with the second part clickable.
 * getItemViewType picks the kind and getViewTypeCount tells ListView there are two kinds. getView
 * then inflates and tags a holder for that kind, so a recycled view is only reused for rows of its
 * own kind.
 */
package com.norratra.iot.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.entity.WifiDevice;

import java.util.List;

public class DeviceListAdapter2 extends BaseAdapter {

    private Activity activity;
    private List<WifiDevice> devices;

    public DeviceListAdapter2(Activity activity, List<WifiDevice> devices) {
        this.activity = activity;
        this.devices = devices;
    }


    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ListView only passes back a convertView of the same view type, so the tag cast in each
        // branch matches the holder that branch created.
        int type = getItemViewType(position);
        if (type == 0) {
            ListDeviceViewHolder deviceViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_list_device, null, false);
                deviceViewHolder = new ListDeviceViewHolder(convertView);
                convertView.setTag(deviceViewHolder);
            } else {
                deviceViewHolder = (ListDeviceViewHolder) convertView.getTag();
            }

            deviceViewHolder.bind(devices.get(position), position);

        } else if (type == 1) {
            RemarkDeviceViewHolder deviceViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_add_device_in_scene, null, false);
                deviceViewHolder = new RemarkDeviceViewHolder(convertView);
                convertView.setTag(deviceViewHolder);
            } else {
                deviceViewHolder = (RemarkDeviceViewHolder) convertView.getTag();
            }
            deviceViewHolder.bind(devices.get(position));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // 必须是两类
        return 2;
    }

    /**
     * Returns 0 or 1, which must stay below the count of 2 that getViewTypeCount reports. A value
     * outside that range would break ListView's recycling by type.
     */
    @Override
    public int getItemViewType(int position) {
        return devices.get(position).getRemarks().isEmpty() ? 0 : 1;
    }

    class ListDeviceViewHolder {
        ImageView picture;
        TextView name;
        TextView tips;

        ListDeviceViewHolder(View convertView) {
            picture = convertView.findViewById(R.id.ivDevicePicture);
            name = convertView.findViewById(R.id.tvDeviceName);
            tips = convertView.findViewById(R.id.tvTips);
        }

        void bind(WifiDevice device, int position) {
            picture.setImageResource(device.getPicResId());
            name.setText(device.getName());
            // The tips view is hidden, so a plain row shows only the picture and the name.
            tips.setVisibility(View.GONE);
        }
    }

    private class RemarkDeviceViewHolder {
        private ImageView picture;
        private TextView nameView;
        private TextView tips;

        private RemarkDeviceViewHolder(View itemView) {
            picture = itemView.findViewById(R.id.ivDevicePicture);
            nameView = itemView.findViewById(R.id.tvDeviceName);
            tips = itemView.findViewById(R.id.tvTips);
        }

        private void bind(WifiDevice device) {

            picture.setImageResource(device.getPicResId());
            nameView.setText(device.getName());

            String remarks = device.getRemarks();
            // Splits after the fifth character; shorter remarks are all in the first, gray part.
            String remarks1 = remarks.substring(0, Math.min(5, remarks.length()));
            String remarks2 = remarks.substring(Math.min(5, remarks.length()));

            // For remarks "abcdefgh", "abcde" is gray and "fgh" is dark red. The click span is set
            // after the second append, so it applies to the red part only. Remarks of five
            // characters or fewer leave the red part empty.
            CharSequence remarksText = new SpanUtils()
                    .append(remarks1).setForegroundColor(ContextCompat.getColor(activity, R.color.gray99))
                    .append(remarks2).setForegroundColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark))
                    .setClickSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Clicking the red part shows a short toast.
                            ToastUtils.showShort("clicked");
                        }
                    })
                    .create();

            tips.setText(remarksText);
        }
    }
}
