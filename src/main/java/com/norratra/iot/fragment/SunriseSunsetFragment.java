/*
 * Lets the user choose between a sunrise and a sunset condition for a city and hands the choice to
 * the host through SunriseSunsetListener. The arguments carry the current city, the selected
 * ConditionType and the list of available types. selectType shows the check mark and, when the
 * list has at least two entries, replaces conditionType with the list entry of the matching name.
 * Choosing a city is passed to the host, which writes the result back through setCity, and save
 * then reads the city from the text view.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.ConditionType;

import java.util.ArrayList;
import java.util.List;

public class SunriseSunsetFragment extends BaseFragment
        implements View.OnClickListener {

    private ImageView backButton, sunriseCheck, sunsetCheck;
    private TextView titleText, cityText, saveButton;
    private ConstraintLayout cityBox, sunriseBox, sunsetBox;
    private String city;
    private ConditionType conditionType;
    private SunriseSunsetListener listener;

    /**
     * Candidates that selectType looks up by name; with fewer than two entries the selected type
     * is never replaced.
     */
    private List<ConditionType> conditionTypes;

    public static SunriseSunsetFragment newInstance(String city,
                                                    ConditionType conditionType,
                                                    ArrayList<ConditionType> conditionTypes) {
        SunriseSunsetFragment fragment = new SunriseSunsetFragment();
        Bundle args = new Bundle();
        args.putString("curCity", city);
        args.putParcelable("conditionType", conditionType);
        args.putParcelableArrayList("conditionTypeList", conditionTypes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sunrise_sunset;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            city = getArguments().getString("curCity");
            conditionType = getArguments().getParcelable("conditionType");
            conditionTypes = getArguments().getParcelableArrayList("conditionTypeList");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        backButton = (ImageView) rootView.findViewById(R.id.back);
        FrameLayout spaceLayout = (FrameLayout) rootView.findViewById(R.id.space);
        sunriseCheck = (ImageView) rootView.findViewById(R.id.sunriseChecked);
        sunsetCheck = (ImageView) rootView.findViewById(R.id.sunsetChecked);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        saveButton = (TextView) rootView.findViewById(R.id.save);
        cityText = (TextView) rootView.findViewById(R.id.curCity);
        cityBox = (ConstraintLayout) rootView.findViewById(R.id.cityBox);
        sunriseBox = (ConstraintLayout) rootView.findViewById(R.id.sunriseBox);
        sunsetBox = (ConstraintLayout) rootView.findViewById(R.id.sunsetBox);

        clearContentPadding();
        spaceLayout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);

        // Starts on sunrise only when the passed type is named "sunrise". Otherwise, including a
        // null type, sunset is shown and, given a long enough list, conditionType becomes the
        // sunset entry.
        if (conditionType!=null && "sunrise".equals(conditionType.getConditionName())){
            selectType(true);
        }else {
            selectType(false);
        }
        // The field is read again from this text at save time.
        cityText.setText(city);
    }

    @Override
    protected void initData() {
        titleText.setText(R.string.sunset_sunrise);
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        cityBox.setOnClickListener(this);
        sunriseBox.setOnClickListener(this);
        sunsetBox.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SunriseSunsetListener, or attaching throws a RuntimeException.
        if (context instanceof SunriseSunsetListener) {
            listener = (SunriseSunsetListener) context;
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
    public void onClick(View v) {
        if (v == backButton) {
            listener.onBack();
        } else if (v == cityBox) {
            listener.onChooseCity();
        } else if (v == sunriseBox) {
            selectType(true);
        } else if (v == sunsetBox) {
            selectType(false);
        } else if (v == saveButton) {
            // 城市条件
            city = cityText.getText().toString();
            // The city comes from the view rather than the field, so a value written through
            // setCity is seen; an empty city stops the save with a prompt.
            if (city.isEmpty() ){
                ToastUtils.showLong(R.string.choose_city);
                return;
            }
            // With no condition there is nothing to report, so the save ends silently; only the
            // condition is passed on, and the city stays in this fragment.
            if (conditionType==null){
                return;
            }
            listener.onConditionSaved(conditionType);
        }
    }

    private void selectType(boolean isSunrise) {
        sunriseCheck.setVisibility(isSunrise ? View.VISIBLE : View.INVISIBLE);
        sunsetCheck.setVisibility(isSunrise ? View.INVISIBLE : View.VISIBLE);
        // The check marks change even when the list is too short to look up a type.
        if (conditionTypes==null || conditionTypes.size()<2){
            return;
        }
        String name = isSunrise?"sunrise":"sunset";
        // The first entry with the matching name wins; if none matches, conditionType keeps its
        // previous value.
        for (ConditionType type : conditionTypes) {
            if (name.equals(type.getConditionName())) {
                conditionType = type;
                break;
            }
        }
    }

    /**
     * Called by the host after a city is chosen; cityText is set in initView, so the view must
     * already exist.
     */
    public void setCity(String city) {
        cityText.setText(city);
    }

    /**
     * onChooseCity asks the host to pick a city, and onConditionSaved receives the final type.
     */
    public interface SunriseSunsetListener {
        void onBack();
        void onChooseCity();
        void onConditionSaved(ConditionType conditionType);
    }
}
