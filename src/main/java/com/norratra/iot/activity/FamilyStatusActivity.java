/*
 * Shows the home's weather readings, taken from values another part of the app stored in App.cache
 * under "result" and "address"; initView binds the text views and initData copies the fields into
 * them.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.WeatherInfos;

import java.util.Locale;

public class FamilyStatusActivity extends BaseActivity implements View.OnClickListener{

    private TextView degreeText, addressText, weatherText, airExponentText, airExplainText, humidityText, humidityDescText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_status;
    }

    @Override
    protected void initView() {
        setTitleById(R.string.family_status);

        degreeText = (TextView) findViewById(R.id.tvDegree);
        addressText = (TextView) findViewById(R.id.tvAddress);
        weatherText = (TextView) findViewById(R.id.tvWeather);
        airExponentText = (TextView) findViewById(R.id.tvAirExponent);
        airExplainText = (TextView) findViewById(R.id.tvAirExponentExplain);
        humidityText = (TextView) findViewById(R.id.humidityPercentage);
        humidityDescText = (TextView) findViewById(R.id.humidityDesc);

    }

    @Override
    protected void initData() {
        // Both entries are cast without a check, so a WeatherInfos and a String must be cached
        // under these keys before this screen opens.
        WeatherInfos weatherInfos = (WeatherInfos) App.cache.get("result");
        String address = (String) App.cache.get("address");

        degreeText.setText(weatherInfos.getTemperature());
        addressText.setText(address);
        weatherText.setText(weatherInfos.getWeather());
        airExponentText.setText(weatherInfos.getPollutionIndex());
        // The localized label is joined with "%s" and filled with the air condition, e.g. label
        // plus "good".
        airExplainText.setText(String.format(Locale.CHINA,getString(R.string.air_quality) + "%s", weatherInfos.getAirCondition()));
        humidityText.setText(weatherInfos.getHumidity());

        initListeners();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onLeftTopClick(View view) {
        super.onLeftTopClick(view);
        finish();
    }

    @Override
    public void onClick(View view) {

    }
}
