/*
 * Shows a list of theme pictures, where each item is a drawable resource id set straight into the
 * row's image view.
 */
package com.norratra.iot.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;

import java.util.List;

public class ThemeListAdapter extends BaseQuickAdapter<Integer,BaseViewHolder>{

    public ThemeListAdapter(@Nullable List<Integer> data) {
        super(R.layout.item_theme_list, data);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so they stay stable only while the list is not reordered.
        return position;
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, Integer resId) {
        bindTheme(viewHolder, resId);
    }

    protected void bindTheme(BaseViewHolder viewHolder, Integer resId){
        viewHolder.setImageResource(R.id.ivTheme, resId);
    }
}
