/*
 * Lists scene trigger conditions read from the "conditionList" entry in App.cache and reports the
 * user's pick to the host through OnChooseConditionListener. initData splits the cached list into
 * sunrise/sunset entries and all others. It then adds a single "sunrise" placeholder row for both,
 * so the list shows one combined item. A click is matched by condition name against otherList,
 * which backs the adapter. The combined row passes the whole sunrise/sunset list on.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.ConditionTypeAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.ConditionType;

import java.util.ArrayList;
import java.util.List;

public class ChooseConditionFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {
    private RecyclerView caseTypeRecycler;

    private OnChooseConditionListener listener;
    private ConditionTypeAdapter adapter;
    /**
     * Cached entries named "sunrise" or "sunset". The list is handed over whole when the combined
     * row is clicked.
     */
    private ArrayList<ConditionType> sunriseSunsetList = new ArrayList<>(2);
    /**
     * Rows shown by the adapter: every other condition, plus one placeholder at the end when any
     * sunrise/sunset entry exists.
     */
    private List<ConditionType> otherList = new ArrayList<>(4);
    private CloudApi repository = ApiService.getInstance();

    public static ChooseConditionFragment newInstance() {
        return new ChooseConditionFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_scene_condition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        caseTypeRecycler = rootView.findViewById(R.id.caseTypeRcv);
        caseTypeRecycler.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    protected void initData() {
        setTitleById(R.string.choose_condition);

        // Both lists are emptied first, so a repeated initData does not add the rows twice.
        otherList.clear();
        sunriseSunsetList.clear();
        // Conditions come only from the "conditionList" cache entry. Without it (e.g. after the
        // process was restarted) the adapter below is built over an empty list.
        if (App.cache.containsKey("conditionList")) {
            List<ConditionType> allCaseList = (List<ConditionType>) App.get("conditionList");
            if (allCaseList != null) {
                // The loop works on a copy, so removing items leaves the cached list unchanged.
                List<ConditionType> remaining = new ArrayList<>(allCaseList);
                // Each pass removes the head, so the loop runs once per entry. For example,
                // [manual, sunrise, timed, sunset] gives otherList [manual, timed] and puts the
                // other two into sunriseSunsetList.
                while (remaining.size() > 0) {
                    ConditionType itemCase = remaining.get(0);
                    String caseName = itemCase.getConditionName();
                    // Every condition name must be non-null, because a switch on a null String
                    // throws NullPointerException.
                    switch (caseName) {
                        case "sunrise":
                        case "sunset":
                            sunriseSunsetList.add(remaining.remove(0));
                            break;
                        default:
                            otherList.add(remaining.remove(0));
                    }
                }

                //日出日落在列表中合并为一项
                if (sunriseSunsetList.size() > 0) {
                    // The placeholder carries only the name "sunrise", which onItemClick uses to
                    // recognise the combined row.
                    ConditionType sunrise = new ConditionType();
                    sunrise.setConditionName("sunrise");
                    otherList.add(sunrise);
                }
            }
        }
        adapter = new ConditionTypeAdapter(otherList);
        caseTypeRecycler.setAdapter(adapter);
        initListeners();
    }

    @Override
    protected void initListeners() {
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChooseConditionListener) {
            listener = (OnChooseConditionListener) context;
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
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes otherList, the list the adapter was built on, so the placeholder is
        // at the last position.
        ConditionType conditionType = otherList.get(position);
        String conditionName = conditionType.getConditionName();
        // Dispatch is by exact name. A condition whose name matches none of these branches does
        // nothing when clicked.
        if ("手动执行".equals(conditionName)) {
            listener.onManualChosen(conditionType);
        } else if ("定时执行".equals(conditionName)) {
            listener.onTimedChosen(conditionType);
        } else if ("sunrise".equals(conditionName) || "sunset".equals(conditionName)) {
            listener.onSunriseSunsetChosen(sunriseSunsetList);
        }
    }

    @Override
    public void onLeftTopClick(View view) {
        super.onLeftTopClick(view);
        listener.onBack();
    }

    /**
     * Implemented by the host activity to receive the chosen condition type or a request to go
     * back.
     */
    public interface OnChooseConditionListener {
        /**
         * 日出日落回调
         *
         * @param list 待选的日出日落列表
         */
        void onSunriseSunsetChosen(ArrayList<ConditionType> list);

        /**
         * 选择了手动执行
         */
        void onManualChosen(ConditionType type);

        /**
         * 选择了定时执行
         */
        void onTimedChosen(ConditionType type);

        /**
         * 返回
         */
        void onBack();
    }
}
