/*
 * Binds scene modes into swipeable RecyclerView rows through BaseQuickAdapter. Each row shows the
 * scene's picture and name, tags for its trigger condition and delay, and either an execute button
 * or an enable switch. Four buttons report clicks through the adapter's child-click callback.
 * Built-in scenes get fixed pictures and localized names and cannot be swiped, and each row's
 * swipe listener is replaced on every bind.
 */
package com.norratra.iot.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.SimpleSwipeListener;
import com.norratra.iot.R;
import com.norratra.iot.entity.SceneMode;

import java.util.List;

public class SceneListAdapter extends BaseQuickAdapter<SceneMode,BaseViewHolder>{

    public SceneListAdapter(List<SceneMode> data) {
        super(R.layout.item_scene_list, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, SceneMode sceneMode) {
        bindSceneItem(viewHolder, sceneMode);
    }

    protected void bindSceneItem(final BaseViewHolder viewHolder, SceneMode sceneMode){
        Context context = viewHolder.itemView.getContext();
        int sceneResId = 0;
        // The three built-in names get a fixed picture and the a_mode string filled with the
        // localized name. Any other scene gets the customized picture and its own name.
        switch (sceneMode.getSceneName()){
            case "回家模式":
                sceneResId = R.mipmap.ic_scene_go_home_show;
                viewHolder.setText(R.id.tvSceneName, context.getString(R.string.a_mode,
                        context.getString(R.string.go_home)));
                break;
            case "离家模式":
                sceneResId = R.mipmap.ic_scene_leave_home_show;
                viewHolder.setText(R.id.tvSceneName, context.getString(R.string.a_mode,
                        context.getString(R.string.leave_home)));
                break;
            case "休息模式":
                sceneResId = R.mipmap.ic_scene_rest_show;
                viewHolder.setText(R.id.tvSceneName, context.getString(R.string.a_mode,
                        context.getString(R.string.rest)));
                break;
            default:
                sceneResId = R.mipmap.ic_scene_customized_show;
                viewHolder.setText(R.id.tvSceneName, sceneMode.getSceneName());
        }

        // setGone shows a view when its flag is true and removes it from the layout when false;
        // setVisible keeps the view's space when false. So the sun tag appears for sunrise or
        // sunset, the timing tag for one literal condition, and the delay tag for a non-empty
        // delay. A row gets the execute button for the manual condition and the switch otherwise,
        // never both. The switch is checked when isEnabled is above 0.
        viewHolder.setImageResource(R.id.ivScenePicture, sceneResId)
                .addOnClickListener(R.id.delete)
                .addOnClickListener(R.id.delay)
                .addOnClickListener(R.id.execute)
                .addOnClickListener(R.id.sceneSwitch)
                .setGone(R.id.sunsetTag, sceneMode.getConditionName().equals("sunrise")||
                        sceneMode.getConditionName().equals("sunset"))
                .setGone(R.id.timingTag, ("定时执行".equals(sceneMode.getConditionName())))
                .setGone(R.id.delayTag, (sceneMode.getDelayTime()!=null&&!sceneMode.getDelayTime().isEmpty()))
                .setVisible(R.id.execute, "手动执行".equals(sceneMode.getConditionName()))
                .setGone(R.id.sceneSwitch, !"手动执行".equals(sceneMode.getConditionName()))
                .setChecked(R.id.sceneSwitch, sceneMode.getIsEnabled()>0);
        // The sun tag's text is set only after the chain above has made the tag visible, and it
        // picks the sunrise or the sunset string.
        if(viewHolder.getView(R.id.sunsetTag).getVisibility()==View.VISIBLE) {
            viewHolder.setText(R.id.sunsetTag,
                    context.getString(sceneMode.getConditionName().equals("sunrise") ? R.string.sunrise : R.string.sunset));
        }

        SwipeLayout swipeLayout = viewHolder.getView(R.id.swipeLayout);
        // Only custom scenes that have a name can be swiped open; built-in scenes stay closed.
        swipeLayout.setSwipeEnabled(sceneMode.getSceneName()!=null &&
                !sceneMode.getSceneName().equals("回家模式")&&
                !sceneMode.getSceneName().equals("离家模式")&&
                !sceneMode.getSceneName().equals("休息模式"));
        // A recycled row drops the listener its earlier bind added, so one fires per swipe.
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag(R.id.swipeLayout));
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
        // Stored under the layout's own id, where the next bind of this view finds it in order to
        // remove it.
        swipeLayout.setTag(R.id.swipeLayout, swipeListener);
        swipeLayout.addSwipeListener(swipeListener);

        CheckBox cb = viewHolder.getView(R.id.sceneSwitch);
        // A scene whose id is null or empty still shows its switch, but the switch cannot be
        // toggled.
        cb.setEnabled(sceneMode.getId()!=null && sceneMode.getId().length()>0);
    }
}
