/*
 * Binds device timing entries into RecyclerView rows through BaseQuickAdapter. Each row shows
 * start and end times, a localized repeat-days summary, an enable icon and a delete button. A null
 * or empty time shows the not-set string, and clicks on delete and enable reach the adapter's
 * child-click callback.
 */
package com.norratra.iot.adapter;

import android.content.Context;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.DeviceTiming;

import java.util.List;

public class TimingAdapter extends BaseQuickAdapter<DeviceTiming,BaseViewHolder>{

    public TimingAdapter(@Nullable List<DeviceTiming> data) {
        super(R.layout.item_timing, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, DeviceTiming deviceTiming) {
        bindTiming(viewHolder, deviceTiming);
    }

    protected void bindTiming(BaseViewHolder viewHolder, DeviceTiming deviceTiming){
        Context context = viewHolder.itemView.getContext();
        if(deviceTiming.getOpenTime()!=null && !deviceTiming.getOpenTime().isEmpty()) {
            viewHolder.setText(R.id.startTime, deviceTiming.getOpenTime());
        }else{
            viewHolder.setText(R.id.startTime,R.string.not_set);
        }

        if(deviceTiming.getCloseTime()!=null && !deviceTiming.getCloseTime().isEmpty()) {
            viewHolder.setText(R.id.endTime, deviceTiming.getCloseTime());
        }else{
            viewHolder.setText(R.id.endTime,R.string.not_set);
        }

        StringBuilder sb = new StringBuilder();
        // A null weeks list gives an empty summary. Exactly seven entries read as every day,
        // whatever their names are.
        if(deviceTiming.getWeeks()==null){
            sb.append("");
        }else if(deviceTiming.getWeeks().size()==7){
            sb.append(context.getString(R.string.everyday));
        }else {

            for (String item : deviceTiming.getWeeks()) {
                int resId = 0;
                // Only full English day names map to a string. Any other name leaves resId at 0
                // and is skipped, since real resource ids are above 0.
                switch (item){
                    case "Monday":
                        resId = R.string.mon;
                        break;
                    case "Tuesday":
                        resId = R.string.tue;
                        break;
                    case "Wednesday":
                        resId = R.string.wed;
                        break;
                    case "Thursday":
                        resId = R.string.thu;
                        break;
                    case "Friday":
                        resId = R.string.fri;
                        break;
                    case "Saturday":
                        resId = R.string.sat;
                        break;
                    case "Sunday":
                        resId = R.string.sun;
                        break;
                    default:
                        break;
                }

                if (resId > 0) {
                    // Each known day adds the week prefix, its short name and a comma. For Monday
                    // and Friday the builder ends as week+mon, week+fri, followed by a trailing
                    // comma.
                    sb.append(context.getString(R.string.week)).append(context.getString(resId)).append(",");
                }
            }

            // Drops that trailing comma. A builder left empty, from an empty list or from only
            // unknown names, is not changed.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        // The summary fills the timing_weekdays format, and the icon shows as on when isEnabled is
        // above 0.
        viewHolder.setText(R.id.repeatWeekday, context.getString(R.string.timing_weekdays,sb))
                .setImageResource(R.id.enable,deviceTiming.getIsEnabled()>0?R.mipmap.cb_turn_on:R.mipmap.cb_turn_off)
                .addOnClickListener(R.id.delete).addOnClickListener(R.id.enable);
        // The delete button shows only for an entry marked checked; for any other entry it is
        // gone.
        viewHolder.setGone(R.id.delete,deviceTiming.isChecked());
    }
}
