/*
 * Shows visitor information from an HTML page bundled in the app's assets in a WebView, with back
 * and forward handlers that step through the WebView's history.
 */
package com.lanvonia.nihmap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class VisitorInfoActivity extends Activity {

	// Buttons
	View forwardButton;
	View backButton;
	
	// Webview
	WebView webView;

	public void backButtonClicked(View view) {
		// Does nothing when there is no earlier page, so a press on the first page is ignored.
		if (webView.canGoBack())
			webView.goBack();
	}
	
	public void forwardButtonClicked(View view) {
		if (webView.canGoForward())
			webView.goForward();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor_info);
		
		backButton = findViewById(R.id.buttonBack);
		forwardButton = findViewById(R.id.buttonForward);
		
		webView = (WebView) findViewById(R.id.webView);
		// The page is loaded from the packaged assets, so it needs no network.
		webView.loadUrl("file:///android_asset/visitor_info.html");
		webView.setWebViewClient(new VisitorWebViewClient(this));
	}
}
