/*
 * Lists country zone codes in a ListView, reusing row views through a holder stored in each view's
 * tag. Each row shows the country name. The row whose entry reports chosen is drawn in the
 * selected color with an arrow at its start, and every other row uses the default color with no
 * arrow. Both colors are resolved once, when the adapter is built.
 */
package com.norratra.iot.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.entity.CountryZoneCode;

import java.util.List;

public class CountryCodeAdapter extends BaseAdapter{

    private Activity activity;
    private List<CountryZoneCode> zoneCodes;

    private int selectedColor;
    private int defaultColor;

    public CountryCodeAdapter(Activity activity, List<CountryZoneCode> zoneCodes){
        this.activity = activity;
        this.zoneCodes = zoneCodes;
        selectedColor = ContextCompat.getColor(this.activity, R.color.blue07);
        defaultColor = ContextCompat.getColor(this.activity, R.color.black07);
    }

    @Override
    public int getCount() {
        return zoneCodes.size();
    }

    @Override
    public Object getItem(int position) {
        return zoneCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryCodeViewHolder codeViewHolder;
        if(convertView==null){
            // A null convertView means there is no row to recycle, so the layout is inflated
            // without a parent. Its holder is saved in the tag, and later calls read the holder
            // back instead of searching the view again.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_country_code, null, false);
            codeViewHolder = new CountryCodeViewHolder(convertView);
            convertView.setTag(codeViewHolder);
        }else{
            codeViewHolder = (CountryCodeViewHolder) convertView.getTag();
        }

        codeViewHolder.bind(zoneCodes.get(position));
        return convertView;
    }

    class CountryCodeViewHolder{
        TextView countryText;

        CountryCodeViewHolder(View convertView){
            countryText = convertView.findViewById(R.id.countryZoneCode);
        }

        void bind(CountryZoneCode zoneCode){
            countryText.setText(zoneCode.getCountry());
            countryText.setTextColor(zoneCode.isChosen()?selectedColor:defaultColor);

            // Starts as null so that an unchosen row clears any arrow a recycled view still holds.
            Drawable drawable = null;
            if(zoneCode.isChosen()){
                drawable = ContextCompat.getDrawable(activity,R.mipmap.ic_arrow_right_blue);
            }
            countryText.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
            // Relative compound drawables exist from API 17 on. Setting the start slot as well
            // keeps the arrow on the reading-start side in right-to-left layouts.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                countryText.setCompoundDrawablesRelative(drawable,null,null,null);
            }
        }
    }
}
