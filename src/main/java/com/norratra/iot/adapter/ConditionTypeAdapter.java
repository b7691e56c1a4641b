/*
 * Lists scene condition types with two row layouts: the manual condition gets its own layout and
 * every other name gets the shared one. Each row's label is a string resource chosen by the
 * condition's name.
 */
package com.norratra.iot.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.norratra.iot.R;
import com.norratra.iot.entity.ConditionType;

import java.util.List;

public class ConditionTypeAdapter extends BaseQuickAdapter<ConditionType, BaseViewHolder> {

    public ConditionTypeAdapter(@Nullable List<ConditionType> data) {
        super(data);

        // The delegate must be set before the layouts are registered, because registration goes
        // through getMultiTypeDelegate.
        setMultiTypeDelegate(new MultiTypeDelegate<ConditionType>() {
            @Override
            protected int getItemType(ConditionType conditionType) {
                return itemTypeOf(conditionType);
            }

            protected int itemTypeOf(ConditionType conditionType) {
                // Putting the constant first in equals maps a null name to type 0 instead of
                // throwing. The numbers returned here must match the registerItemType calls below.
                return "手动执行".equals(conditionType.getConditionName())? 1 : 0;
            }
        });

        getMultiTypeDelegate().registerItemType(1, R.layout.item_case_type_manual)
                .registerItemType(0, R.layout.item_case_type_others);
    }

    @Override
    protected void convert(BaseViewHolder helper, ConditionType item) {
        convertCondition(helper, item);
    }

    protected void convertCondition(BaseViewHolder helper, ConditionType item) {
        // A name that matches no case leaves caseType unset by this method. Sunrise and sunset
        // share one label.
        switch (item.getConditionName()) {
            case "手动执行":
                helper.setText(R.id.caseType, R.string.execute_manual);
                break;
            case "定时执行":
                helper.setText(R.id.caseType, R.string.execute_timing);
                break;
            case "sunrise":
            case "sunset":
                helper.setText(R.id.caseType, R.string.execute_sunset_sunrise);
                break;
        }
    }
}
