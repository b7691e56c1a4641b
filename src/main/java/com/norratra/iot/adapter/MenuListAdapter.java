/*
 * Renders a menu from one list of items and picks a divider, switch or navigation layout for each
 * item from which of its fields are set. The type number the delegate picks is the one
 * convertMenuItem later reads back from the holder, so the two must agree.
 */
package com.norratra.iot.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.norratra.iot.R;
import com.norratra.iot.entity.MenuItem;

import java.util.List;

public class MenuListAdapter extends BaseQuickAdapter<MenuItem, BaseViewHolder> {

    public MenuListAdapter(List<MenuItem> data) {
        super(data);

        setMultiTypeDelegate(new MultiTypeDelegate<MenuItem>() {
            @Override
            protected int getItemType(MenuItem menuItem) {
                return itemTypeOf(menuItem);
            }

            // The checks run in order, and a null title wins. A titled item with no arrow and null
            // content gets type 1, while the same item with content "On" gets type 2.
            protected int itemTypeOf(MenuItem menuItem) {
                if (menuItem.getTitle() == null) {
                    return 0;           // divider
                } else if (!menuItem.isShowArrow() && (menuItem.getContent() == null)) {
                    return 1;           // Icon + Title + CheckBox
                } else {
                    return 2;           // Icon + Title + Content + Arrow
                }
            }
        });

        getMultiTypeDelegate().registerItemType(0, R.layout.item_menu_divider)
                .registerItemType(1, R.layout.item_menu_cb)
                .registerItemType(2, R.layout.item_menu_enter);
    }

    @Override
    protected void convert(BaseViewHolder helper, MenuItem item) {
        convertMenuItem(helper, item);
    }

    protected void convertMenuItem(BaseViewHolder helper, MenuItem item) {
        // Switching on the holder's view type, rather than computing it again, keeps the binding
        // in step with the layout that was inflated.
        switch (helper.getItemViewType()) {
            case 0:             // divider
                break;
            case 1:
                helper.setImageResource(R.id.ivMenuIcon, item.getIcon())
                        .setText(R.id.tvMenuTitle, item.getTitle())
                        .setImageResource(R.id.ivMenuSwitch, item.isEnable() ? R.mipmap.cb_turn_on : R.mipmap.cb_turn_off);
                break;
            case 2:
                // In the navigation layout the badge and the arrow are toggled for each item, so a
                // recycled row does not keep another item's badge.
                helper.setImageResource(R.id.ivMenuIcon, item.getIcon())
                        .setText(R.id.tvMenuTitle, item.getTitle())
                        .setVisible(R.id.emphasize, item.isShowBadge())
                        .setText(R.id.tvMenuContent, item.getContent())
                        .setVisible(R.id.ivMenuEnter, item.isShowArrow());
                break;
        }
    }
}
