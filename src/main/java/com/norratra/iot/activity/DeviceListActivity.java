/*
 * Shows every known device type from App.deviceTypes in a grid, narrows the grid as the user types
 * a keyword, and opens PreBindDeviceActivity for the tapped type. The filtered list is edited in
 * place, and the adapter is told to refresh after each change. On destroy, a
 * "refreshUserDeviceList" flag in App.cache, if present, is removed and turned into an EventBus
 * event asking the home list to refresh.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.norratra.iot.R;
import com.norratra.iot.adapter.DeviceGridAdapter;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.MessageEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceListActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView backButton;
    private EditText keywordInput;
    private GridView deviceGrid;

    private DeviceGridAdapter adapter;

    private String lastKeyword;
    /**
     * Working list for the grid; filtering removes entries from it rather than replacing it.
     */
    private List<DeviceType> deviceTypes = new ArrayList<>();



    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initView() {
        backButton = findViewById(R.id.back);
        keywordInput = findViewById(R.id.edtKeyword);
        deviceGrid = findViewById(R.id.gvDeviceList);
    }

    @Override
    protected void initData() {
        deviceTypes.clear();
        deviceTypes.addAll(App.deviceTypes.values());

        adapter = new DeviceGridAdapter(this, deviceTypes);
        deviceGrid.setAdapter(adapter);

        initListeners();

    }


    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        keywordInput.addTextChangedListener(this);
        deviceGrid.setOnItemClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is consumed here, so each time it is set, the event is posted at most once.
        if (App.cache.containsKey("refreshUserDeviceList")) {
            App.cache.remove("refreshUserDeviceList");
            MessageEvent event = new MessageEvent("refreshUserDeviceListInHome");
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String keyword = editable.toString();
        // Typing more characters narrows the already filtered list, while any other change reloads
        // all types first. For example, going from "la" to "lam" filters the remaining entries,
        // and going from "lam" back to "la" reloads them. The reload is skipped when the sizes
        // already match, and an empty type map returns early, leaving lastKeyword unchanged.
        if (lastKeyword == null || !keyword.startsWith(lastKeyword)) {
            Collection<DeviceType> deviceTypeList = App.deviceTypes.values();
            if (deviceTypeList.size() == 0) return;
            if (deviceTypes.size() != deviceTypeList.size()) {
                deviceTypes.clear();
                deviceTypes.addAll(deviceTypeList);
            }
        }
        // Matching is a case-sensitive substring test on the description. After a removal, i is
        // stepped back so the element that moved into slot i is also checked; an empty keyword
        // matches every entry.
        for (int i = 0; i < deviceTypes.size(); i++) {
            if (!deviceTypes.get(i).getDeviceDesc().contains(keyword)) {
                deviceTypes.remove(i);
                i--;
            }
        }
        lastKeyword = keyword;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PreBindDeviceActivity.class);
        // position indexes the filtered list, so the type id is read from deviceTypes rather than
        // from the full map.
        intent.putExtra("pos", position);
        intent.putExtra("deviceTypeId", deviceTypes.get(position).getDeviceTypeId());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }
    }
}
