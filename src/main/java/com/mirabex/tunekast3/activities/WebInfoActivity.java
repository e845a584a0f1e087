/*
 * Shows content_url in the layout's WebView, with JavaScript on and a close button that finishes
 * the screen. onDestroy stops any load and destroys the WebView.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.R;
import com.norvazo.logging.LogFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * A web page with only a close button (view type "web"). Extra: content_url.
 */
public class WebInfoActivity extends BaseAdActivity {

	@InjectView(R.id.web_info_content)
	private WebView webView;

	@InjectView(R.id.web_info_close)
	private View closeButton;

	@InjectExtra(value = "content_url", optional = true)
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_info);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		// Even this plain WebViewClient keeps link taps inside this view instead of passing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		// With no url the page stays blank, and only a warning is logged.
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().w(WebInfoActivity.class, "No content url");
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		webView.stopLoading();
		webView.destroy();
		super.onDestroy();
	}
}
