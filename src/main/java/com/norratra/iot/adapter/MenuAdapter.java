/*
 * Feeds a list view with MenuItem rows, choosing one of four row layouts per item and binding it
 * through a small view holder. getItemViewType classifies each item. getView inflates the matching
 * layout only when no recycled view is passed, stores its holder in the view tag, and reuses that
 * tag on later calls. The item list and the activity are shared by every holder, and the activity
 * supplies both the inflater and the Glide request scope.
 */
package com.norratra.iot.adapter;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.norratra.iot.R;
import com.norratra.iot.entity.MenuItem;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    /**
     * Used as the inflation context and as the lifecycle owner for the Glide loads in
     * AvatarHolder.
     */
    private Activity activity;
    /**
     * Stored as passed, not copied, so count and positions follow whatever the caller later puts
     * in this list.
     */
    private List<MenuItem> items;

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    public MenuAdapter(Activity activity, List<MenuItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must equal the number of distinct values getItemViewType returns (0 to 3). The list then
     * hands a recycled view only to rows of the same type, which is what lets each case in getView
     * cast getTag() to its own holder.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order: a null title makes a divider (0) whatever else is set, then a
        // positive icon makes an avatar row (3), and only then does the arrow flag pick arrow (1)
        // or switch (2). For example, an item with a title, icon resource 5 and showArrow true
        // gets type 3.
        final MenuItem item = this.items.get(position);
        if(item.getTitle()==null) {
            return 0;
        }else if(item.getIcon() > 0) {
            return 3;
        } else {
            return item.isShowArrow() ? 1 : 2;
        }
    }

    public MenuItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is non-null only for a recycled row of the same type, so each branch either
        // inflates and tags a new view or reads back the holder stored earlier.
        View v = convertView;
        switch (getItemViewType(position)) {
            case 0: //分割线
                // The divider row shows no item data, so it is never bound.
                if (v == null) {
                    LayoutInflater inflater = LayoutInflater.from(this.activity);
                    // Inflated with no parent and attachToRoot false, so the view comes back
                    // detached for the list to add.
                    v = inflater.inflate(R.layout.item_menu_divider, null, false);
                    SwitchHolder switchHolder = new SwitchHolder(v);
                    v.setTag(switchHolder);
                }
                break;
            case 1: //箭头
                ArrowHolder arrowHolder;
                if (v == null) {
                    LayoutInflater inflater = LayoutInflater.from(this.activity);
                    v = inflater.inflate(R.layout.item_profile_enter, null, false);
                    arrowHolder = new ArrowHolder(v);
                    v.setTag(arrowHolder);
                } else {
                    arrowHolder = (ArrowHolder) v.getTag();
                }
                arrowHolder.bind(items.get(position));
                break;

            case 2: //开关
                SwitchHolder switchHolder;
                if (v == null) {
                    LayoutInflater inflater = LayoutInflater.from(this.activity);
                    v = inflater.inflate(R.layout.item_profile_cb, null, false);
                    switchHolder = new SwitchHolder(v);
                    v.setTag(switchHolder);
                } else {
                    switchHolder = (SwitchHolder) v.getTag();
                }
                switchHolder.bind(items.get(position));
                break;

            case 3: //头像
                AvatarHolder avatarHolder;
                if (v == null) {
                    LayoutInflater inflater = LayoutInflater.from(this.activity);
                    v = inflater.inflate(R.layout.item_profile_avatar, null, false);
                    avatarHolder = new AvatarHolder(v);
                    v.setTag(avatarHolder);
                } else {
                    avatarHolder = (AvatarHolder) v.getTag();
                }
                avatarHolder.bind(items.get(position));
                break;
        }
        return v;
    }

    class SwitchHolder {
        ImageView switchView;
        TextView title;

        SwitchHolder(View root) {
            switchView = (ImageView) root.findViewById(R.id.ivMenuSwitch);
            title = (TextView) root.findViewById(R.id.tvMenuTitle);
        }

        /**
         * Only items with a title, no positive icon and showArrow false reach this holder, and the
         * switch image follows isEnable.
         */
        void bind(MenuItem item) {
            title.setText(item.getTitle());
            switchView.setImageResource(
                    item.isEnable() ? R.mipmap.cb_turn_on : R.mipmap.cb_turn_off);
        }
    }

    class ArrowHolder {
        ImageView enterArrow;
        TextView title;
        TextView content;

        ArrowHolder(View root) {
            enterArrow = (ImageView) root.findViewById(R.id.ivMenuEnter);
            title = (TextView) root.findViewById(R.id.tvMenuTitle);
            content = (TextView) root.findViewById(R.id.tvMenuContent);
        }

        void bind(MenuItem item) {
            title.setText(item.getTitle());
            // A null content clears the text instead of leaving what the recycled row showed
            // before.
            if(item.getContent()!=null) {
                content.setText(item.getContent());
            } else{
                content.setText("");
            }
            enterArrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
        }
    }

    class AvatarHolder {
        ImageView avatar;
        ImageView menuEnter;
        TextView title;

        AvatarHolder(View root) {
            avatar = (ImageView) root.findViewById(R.id.ivAvatar);
            menuEnter = (ImageView) root.findViewById(R.id.ivMenuEnter);
            title = (TextView) root.findViewById(R.id.tvMenuTitle);
        }

        void bind(MenuItem item) {
            // Without a picture the icon resource is loaded as is, with no circle crop; the crop
            // and the icon fallback apply only to the decoded picture.
            if(item.getPicture()==null) {
                Glide.with(MenuAdapter.this.activity)
                        .load(item.getIcon())
                        .into(avatar);
            } else {
                // The picture is Base64 text, and the decoded bytes are what Glide loads.
                byte[] decodeImg = Base64.decode(item.getPicture(), Base64.DEFAULT);
                // error shows the icon if the bytes cannot be loaded as an image. The signature is
                // a fresh uptime value on every bind, so Glide builds a new cache key each time
                // and never serves an older bitmap for this row.
                RequestOptions options = new RequestOptions()
                        .error(item.getIcon())
                        .transform(new CircleCrop())
                        .signature(new ObjectKey(SystemClock.uptimeMillis()));
                Glide.with(MenuAdapter.this.activity)
                        .load(decodeImg)
                        .apply(options)
                        .into(avatar);

            }
            title.setText(item.getTitle());
        }
    }
}
