/*
 * Lets the user pick a province and then a city from an area list fetched through ApiService.
 * Provinces appear in one list and the selected province's cities in a second list. initData
 * starts the fetch, and only after data arrives are the click listeners attached and the starting
 * selection applied from the province and city arguments. Selection is kept both in the two index
 * fields and in each item's checked flag; selectProvince and selectCity keep the two in step and
 * redraw the changed rows. The location box reselects from the cached AMap location, and Confirm
 * passes the selected names to the host through OnChooseCityListener.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.AreaAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.entity.AreaInfos;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择
 */

public class ChooseCityFragment extends BaseFragment implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    private RecyclerView provinceRecycler;
    private ConstraintLayout locationBox;
    private RecyclerView cityRecycler;
    private TextView confirmButton;
    private TextView cancelButton;

    private TextView locateCityText;

    private OnChooseCityListener listener;
    /**
     * Index into provinces of the checked province. It starts at 0, so the fallback selection on
     * first load lands on the first province.
     */
    private int selectedProvinceIndex = 0;
    /**
     * Index into the current province's city list. It is reset to 0 whenever a different province
     * is selected.
     */
    private int selectedCityIndex = 0;
    /**
     * Names to match against the area list. They come from the arguments, or from the cached
     * location after a tap on the location box.
     */
    private String province;
    private String city;
    private CloudApi repository = ApiService.getInstance();
    private AreaAdapter<AreaInfos> provinceAdapter;
    /**
     * Created in selectProvince the first time a province with cities is selected, because it is
     * built over that province's list.
     */
    private AreaAdapter<AreaInfos.CityBean> cityAdapter;
    /**
     * Backing list for provinceAdapter. It is cleared and refilled in place, so the list given to
     * the adapter in initView is the one that changes.
     */
    private List<AreaInfos> provinces = new ArrayList<>(34);

    public static ChooseCityFragment newInstance(String province, String city) {
        ChooseCityFragment fragment = new ChooseCityFragment();
        Bundle args = new Bundle();
        args.putString("province", province);
        args.putString("city", city);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_city;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            province = getArguments().getString("province");
            city = getArguments().getString("city");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        locationBox = rootView.findViewById(R.id.locationBox);
        locateCityText = rootView.findViewById(R.id.locateCity);
        cancelButton = rootView.findViewById(R.id.cancel);
        confirmButton = rootView.findViewById(R.id.confirm);
        provinceRecycler = rootView.findViewById(R.id.provinceRcv);
        cityRecycler = rootView.findViewById(R.id.cityRcv);

        provinceRecycler.setLayoutManager(new LinearLayoutManager(context));
        cityRecycler.setLayoutManager(new LinearLayoutManager(context));
        provinceAdapter = new AreaAdapter<>(provinces);
        provinceRecycler.setAdapter(provinceAdapter);
    }

    @Override
    protected void initData() {
        setTitleById(R.string.choose_city);
        loadAreaList();
    }

    /**
     * 选中当前的省、市，找不到时保留原来的选中项
     */
    private void selectCurrentArea() {
        // Names are compared with equals, so they must match the list exactly. When nothing
        // matches, selecting the stored index checks the first province on the first load (index
        // 0). On later calls that province is already checked, so the call returns at once.
        boolean provinceFound = false;
        if (province != null && !province.isEmpty()) {
            for (int i = 0; i < provinces.size(); i++) {
                if (provinces.get(i).getProvince().equals(province)) {
                    provinceFound = true;
                    selectProvince(i);
                    break;
                }
            }
        }
        if (!provinceFound) {
            selectProvince(selectedProvinceIndex);
        }

        // Scrolls to whichever province ended up selected, whether matched or kept.
        provinceRecycler.scrollToPosition(selectedProvinceIndex);

        boolean cityFound = false;
        if (city != null && !city.isEmpty()) {
            // The city is searched only among the cities of the province just selected.
            final List<AreaInfos.CityBean> list = provinces.get(selectedProvinceIndex).getCity();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCity().equals(city)) {
                    cityFound = true;
                    selectCity(i);
                    break;
                }
            }
        }
        // selectProvince has already reset the city index to 0 when the province changed, so a
        // missing city falls back to the first city. When the province stayed the same, the
        // earlier city is kept, because selectCity ignores a city that is already checked.
        if (!cityFound) {
            selectCity(selectedCityIndex);
        }

        cityRecycler.scrollToPosition(selectedCityIndex);
    }

    private void loadAreaList() {
        addDestroyDisposable(repository.getAreaList(new NetworkErrorCallback<List<AreaInfos>, Throwable>() {
            @Override
            public void onSuccess(List<AreaInfos> areaInfos) {
                // Clearing happens before the null check. A null response therefore empties the
                // list without notifying the adapter, attaching listeners or selecting anything.
                provinces.clear();
                if (areaInfos != null) {
                    provinces.addAll(areaInfos);
                    provinceAdapter.notifyDataSetChanged();
                    // Listeners are attached only once provinces has entries, since the click
                    // handlers index into it by the selected positions.
                    initListeners();
                    selectCurrentArea();
                }
            }

            @Override
            public void onError(Throwable e) {
                // The city-list name is formatted into the generic load-failure message.
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.city_list));
            }
        }));
    }

    @Override
    protected void initListeners() {
        locationBox.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        provinceAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onLeftTopClick(View view) {
        super.onLeftTopClick(view);
        listener.onBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnChooseCityListener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnChooseCityListener) {
            listener = (OnChooseCityListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        if (view == locationBox) {
            // Reads the location stored under "aMapLocation" in App.cache. The 省 and 市 characters
            // are stripped so the names can equal the entries in the area list, which
            // selectCurrentArea then matches.
            AMapLocation aMapLocation = (AMapLocation) App.cache.get("aMapLocation");
            province = aMapLocation.getProvince().replace("省", "");
            city = aMapLocation.getCity().replace("市", "");
            selectCurrentArea();
        } else if (view == cancelButton) {
            listener.onBack();
        } else if (view == confirmButton) {
            // Confirm needs a province name and a non-empty city list. The city is read at
            // selectedCityIndex, which always points into the selected province's list because
            // selectProvince resets it.
            AreaInfos selected = provinces.get(selectedProvinceIndex);
            if (selected != null && selected.getProvince() != null && !selected.getProvince().isEmpty()
                    && selected.getCity() != null && !selected.getCity().isEmpty()) {
                listener.onCitySelected(selected.getProvince(), selected.getCity().get(selectedCityIndex).getCity());
            } else {
                ToastUtils.showLong(R.string.needs_to_choose_province_and_city);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // One handler serves both adapters; selectProvince registers this fragment on cityAdapter
        // when it creates it.
        if (adapter == provinceAdapter) {
            selectProvince(position);
        } else if (adapter == cityAdapter) {
            selectCity(position);
        }
    }

    /**
     * Clicking the city that is already checked does nothing. Otherwise the old and new rows swap
     * their flags and both are redrawn: for example, moving from 0 to 3 unchecks city 0, checks
     * city 3 and notifies both positions.
     */
    private void selectCity(final int position) {
        AreaInfos areaInfos = provinces.get(selectedProvinceIndex);
        List<AreaInfos.CityBean> cities = areaInfos.getCity();
        // A province without cities leaves the city selection as it is.
        if (cities.isEmpty()) {
            return;
        }
        final AreaInfos.CityBean cityBean = cities.get(position);
        if (!cityBean.isChecked()) { //位置发生了变化
            cities.get(selectedCityIndex).setChecked(false);
            cityBean.setChecked(true);
            cityAdapter.notifyItemChanged(position);
            cityAdapter.notifyItemChanged(selectedCityIndex);
            selectedCityIndex = position;
            locateCityText.setText(cityBean.getCity());
        }
    }

    /**
     * Returns early when the province is already checked, so its current city selection is kept.
     */
    private void selectProvince(int position) {
        AreaInfos areaInfos = provinces.get(position);
        if (areaInfos.isChecked()) { //没有切换
            return;
        }
        // The previous province is unchecked before the index moves, and both rows are notified so
        // their check marks redraw.
        provinces.get(selectedProvinceIndex).setChecked(false);
        areaInfos.setChecked(true);
        provinceAdapter.notifyItemChanged(position);
        provinceAdapter.notifyItemChanged(selectedProvinceIndex);
        selectedProvinceIndex = position;
        List<AreaInfos.CityBean> cities = areaInfos.getCity();
        if (cities != null && !cities.isEmpty()) {
            // All city flags are cleared first, because the city objects keep their flags from
            // earlier visits to this province. Then the first city is checked.
            for (AreaInfos.CityBean bean : cities) {
                bean.setChecked(false);
            }
            selectedCityIndex = 0;
            AreaInfos.CityBean cityBean = cities.get(selectedCityIndex);
            cityBean.setChecked(true);
            // The first province with cities creates the city adapter; later provinces replace its
            // data through setNewData.
            if (cityAdapter == null) {
                cityAdapter = new AreaAdapter<>(cities);
                cityRecycler.setAdapter(cityAdapter);
                cityAdapter.setOnItemClickListener(this);
            } else {
                cityAdapter.setNewData(cities);
            }
            locateCityText.setText(cityBean.getCity());
        }
    }

    /**
     * Implemented by the host activity to receive the chosen names or a request to go back.
     */
    public interface OnChooseCityListener {
        /**
         * 城市选择回调
         *
         * @param province 省
         * @param city     市
         */
        void onCitySelected(String province, String city);

        /**
         * 返回上一个页面
         */
        void onBack();
    }
}
