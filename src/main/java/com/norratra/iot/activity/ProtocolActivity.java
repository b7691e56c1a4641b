/*
 * Displays the agreement page bundled in the app's assets in a WebView, with JavaScript, a wide
 * viewport and pinch zoom enabled, and closes when the back control is tapped.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.base.BaseActivity;

/**
 * 用户协议
 */
public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView backButton;
	private TextView titleText;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initView() {
		backButton = findViewById(R.id.back);
		titleText = findViewById(R.id.tvTitle);
		webView = findViewById(R.id.webView);
	}
	
	@Override
	protected void initData() {
		// The String overload loads each clicked link in this same WebView and returns true, so
		// navigation stays inside this view; the WebResourceRequest overload keeps the default
		// handling.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Wide viewport together with overview mode makes the page start at screen width; built-in
		// zoom is on, with the on-screen zoom buttons hidden.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		
		webView.loadUrl("file:///android_asset/www/index.html");
		
		initListeners();
	}
	
	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_protocol;
	}
}
