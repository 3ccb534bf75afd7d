package com.dalrolia.carsource;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

/**
 * Shows the page behind a home banner: the extras "url" (page to load) and "title" (title bar
 * text) come from CarsourceActivity.
 */
public class WebViewActivity extends BaseActivity{

	@Override
	public int getLayoutId() {
		return R.layout.activity_webview;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText(getIntent().getStringExtra("title"));
		// The WebView comes from activity_webview, below the title bar that BaseActivity adds.
		WebView webView = (WebView) findViewById(R.id.webView);
		// Links on the page open in this view rather than in an outside browser.
		webView.setWebViewClient(new WebViewClient());
		// The client is set before loading, so links on the first page already stay in this view.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
