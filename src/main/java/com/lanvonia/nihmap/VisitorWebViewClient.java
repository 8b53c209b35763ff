/*
 * Each time the WebView records a history change, it reads canGoBack and canGoForward. It then
 * enables or disables VisitorInfoActivity's back and forward buttons to match.
 */
package com.lanvonia.nihmap;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the back and forward buttons enabled only where the page history allows a move.
 */
class VisitorWebViewClient extends WebViewClient {
	final VisitorInfoActivity activity;
	VisitorWebViewClient (VisitorInfoActivity activity) {
		this.activity = activity;
	}
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		activity.backButton.setEnabled(view.canGoBack());
		activity.forwardButton.setEnabled(view.canGoForward());
	}
}
