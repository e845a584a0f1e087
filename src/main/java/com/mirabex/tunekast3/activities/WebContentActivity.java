/*
 * Shows one URL in a WebView that is created in code and added to webview_container. The
 * WebViewClient shows the loading indicator when a page starts loading and hides it when the page
 * finishes, so links followed inside the page load in the same view with the same indicator.
 * onDestroy takes the WebView out of its container, destroys it and clears the field.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.norvazo.logging.LogFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * In-app web page: a header with the title and a back button over a WebView, with the loading
 * indicator shown while a page loads. Extras: content_url, content_title.
 */
public class WebContentActivity extends BaseAdActivity {

	/**
	 * Public, so callers can put the extras under these same names.
	 */
	public static final String CONTENT_URL = "content_url";
	public static final String CONTENT_TITLE = "content_title";

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.webview_container)
	private ViewGroup webViewContainer;

	@InjectExtra(value = CONTENT_URL, optional = true)
	private String url;

	@InjectExtra(value = CONTENT_TITLE, optional = true)
	private String title;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_content_layout);

		titleTextView.setText(title);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(buttonArea, headerBackButton);

		// The WebView is made here, not in the layout, so that onDestroy can take it out of the
		// window before destroying it.
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient makes link taps load in this view instead of leaving the app;
		// the two callbacks only toggle the indicator.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				showIndicator(indicatorImageView);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				hideIndicator(indicatorImageView);
			}
		});
		webViewContainer.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// With no url the page stays blank and the indicator is never shown.
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().w(WebContentActivity.class, "No content url for " + getClass().getSimpleName());
		} else {
			// Shown right away, before onPageStarted fires for the first load.
			showIndicator(indicatorImageView);
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webViewContainer.removeView(webView);
			webView.destroy();
			// Clearing the field makes any later pass of this method skip the WebView teardown.
			webView = null;
		}
		super.onDestroy();
	}
}
