/*
 * Lists country zones with their dialing codes, common zones first and then the full list, and
 * marks the zone passed in as chosen. On each tap it sets the tapped zone's name and code as the
 * activity result. The list stays open after a tap; the caller receives the result set by the last
 * tap once the screen closes.
 */
package com.norratra.iot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.adapter.CountryCodeAdapter;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.CountryZoneCode;

import java.util.ArrayList;
import java.util.List;

public class ChooseCountryCodeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView backButton;
    private ListView listView;
    private TextView titleView;

    /**
     * This is an initial capacity only; the list grows to however many entries the resource arrays
     * hold.
     */
    private List<CountryZoneCode> countryList = new ArrayList<>(192);
    private CountryCodeAdapter adapter;
    /**
     * Index of the row currently marked chosen; it stays 0 when no zone matches, and unmarking
     * that unmarked row on the first tap is harmless.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_country_code;
    }

    @Override
    protected void initView() {
        backButton = findViewById(R.id.back);
        listView = findViewById(R.id.listView);
        titleView = findViewById(R.id.tvTitle);
    }

    @Override
    protected void initData() {
        String countryZone = getIntent().getStringExtra("countryZone");
        // With no countryZone extra, the localized name for China mainland is preselected.
        if (countryZone == null) countryZone = getString(R.string.china_mainland);
        String[] commonCountryZoneList = getResources().getStringArray(R.array.common_country_zone_list);
        int[] commonCountryCodeList = getResources().getIntArray(R.array.common_country_zone_code_list);
        String[] countryZoneList = getResources().getStringArray(R.array.country_zone_list);
        int[] countryCodeList = getResources().getIntArray(R.array.country_zone_code_list);
        // Names and codes are paired by index, so each code array must be at least as long as its
        // name array or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < commonCountryZoneList.length; i++) {
            countryList.add(new CountryZoneCode(commonCountryZoneList[i], String.valueOf(commonCountryCodeList[i]), false));
        }
        for (int i = 0; i < countryZoneList.length; i++) {
            countryList.add(new CountryZoneCode(countryZoneList[i], String.valueOf(countryCodeList[i]), false));
        }

        int size = countryList.size();
        // Only the first match is marked, so a zone that appears in both lists is chosen in the
        // common section. For example, a zone at index 0 of the common list sets selectedIndex to
        // 0 and stops the search.
        for (int i = 0; i < size; i++) {
            String country = countryList.get(i).getCountry();
            if (country.equals(countryZone)) {
                countryList.get(i).setChosen(true);
                selectedIndex = i;
                break;
            }
        }

        adapter = new CountryCodeAdapter(this, countryList);
        listView.setAdapter(adapter);

        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The intent only carries the result back; VerifyMobilePhoneNumberActivity is not started
        // from here.
        Intent intent = new Intent(this, VerifyMobilePhoneNumberActivity.class);
        CountryZoneCode item = (CountryZoneCode) parent.getItemAtPosition(position);
        intent.putExtra("code", item.getCode());
        intent.putExtra("zone", item.getCountry());
        setResult(Activity.RESULT_OK, intent);

        // The old row is unmarked before the new one is marked, so after any tap exactly one row
        // is marked, even when the same row is tapped again.
        countryList.get(selectedIndex).setChosen(false);
        countryList.get(position).setChosen(true);
        selectedIndex = position;
        adapter.notifyDataSetChanged();
    }
}
