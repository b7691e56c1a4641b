/*
 * Binds one list of area names, whose items may be provinces or their cities, to the item_area
 * row, and colors each name by whether that item is checked.
 */
package com.norratra.iot.adapter;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.AreaInfos;

import java.util.List;

public class AreaAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    public AreaAdapter(@Nullable List<T> data) {
        super(R.layout.item_area, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, T item) {
        // Both colors are resolved on every bind. A checked item gets the fixed hex color and an
        // unchecked one gets the gray33 resource. Items of any other type match neither branch and
        // leave the row as it was.
        int grayFont = ContextCompat.getColor(helper.itemView.getContext(), R.color.gray33);
        int cyanFont = Color.parseColor("#1894C1");

        if (item instanceof AreaInfos) {
            AreaInfos province = (AreaInfos) item;
            helper.setText(R.id.areaName, province.getProvince())
                    .setTextColor(R.id.areaName, province.isChecked() ? cyanFont : grayFont);
        } else if (item instanceof AreaInfos.CityBean) {
            AreaInfos.CityBean city = (AreaInfos.CityBean) item;
            helper.setText(R.id.areaName, city.getCity())
                    .setTextColor(R.id.areaName, city.isChecked() ? cyanFont : grayFont);
        }
    }
}
