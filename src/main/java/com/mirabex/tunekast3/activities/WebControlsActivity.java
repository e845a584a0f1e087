/*
 * In-app browser built on the WebView from the layout. updateButtons enables back and forward from
 * canGoBack and canGoForward. It runs once before the first load, after each page finishes, and
 * after each back or forward tap. Reload and exit do not refresh the buttons.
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
 * In-app browser (view type "web1", and unknown http links): a WebView with back, forward, reload
 * and exit. Back and forward are enabled only when the page history allows them. Extra: content_url.
 */
public class WebControlsActivity extends BaseAdActivity {

	@InjectView(R.id.web_controls_content)
	private WebView webView;

	@InjectView(R.id.web_controls_back)
	private View backButton;

	@InjectView(R.id.web_controls_forward)
	private View forwardButton;

	@InjectView(R.id.web_controls_reload)
	private View reloadButton;

	@InjectView(R.id.web_controls_exit)
	private View exitButton;

	@InjectExtra(value = "content_url", optional = true)
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_controls);

		webView.getSettings().setJavaScriptEnabled(true);
		// History changes when a link inside the page loads, so the buttons are refreshed after
		// each page finishes.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				updateButtons();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again, since a tap can arrive before the button state has caught up with
				// the history.
				if (webView.canGoBack()) {
					webView.goBack();
				}
				// The onPageFinished callback refreshes the buttons again once the new page has
				// loaded.
				updateButtons();
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
				updateButtons();
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs before anything loads, when the history is empty, so both buttons start disabled.
		updateButtons();
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().w(WebControlsActivity.class, "No content url");
		} else {
			webView.loadUrl(url);
		}
	}

	private void updateButtons() {
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());
	}

	@Override
	protected void onDestroy() {
		// Any load still in progress is stopped before the WebView is destroyed.
		webView.stopLoading();
		webView.destroy();
		super.onDestroy();
	}
}
