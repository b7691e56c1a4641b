/*
 * Shows scene modes in a horizontal RecyclerView row, one item per scene, with its name and an
 * icon above it.
 */
package com.norratra.iot.adapter;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norratra.iot.R;
import com.norratra.iot.entity.SceneMode;

import java.util.List;

public class SceneHorizontalAdapter extends BaseQuickAdapter<SceneMode,BaseViewHolder>{

    public SceneHorizontalAdapter(@Nullable List<SceneMode> data) {
        super(R.layout.item_scene_hsv, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, SceneMode sceneMode) {
        bindScene(viewHolder, sceneMode);
    }

    protected void bindScene(BaseViewHolder viewHolder, SceneMode sceneMode){
        TextView tvSceneMode = viewHolder.getView(R.id.tvSceneName);
        // Three fixed built-in names are swapped for localized strings, and any other name is
        // shown as stored. A null name throws here, because a switch on a String dereferences it.
        switch (sceneMode.getSceneName()){
            case "回家模式":
                tvSceneMode.setText(R.string.go_home);
                break;
            case "离家模式":
                tvSceneMode.setText(R.string.leave_home);
                break;
            case "休息模式":
                tvSceneMode.setText(R.string.rest);
                break;
            default:
                tvSceneMode.setText(sceneMode.getSceneName());
        }
        // The icon goes in the top slot. A resource id of 0 leaves the row with no icon.
        tvSceneMode.setCompoundDrawablesWithIntrinsicBounds(0, sceneMode.getResId(), 0, 0);
    }
}
