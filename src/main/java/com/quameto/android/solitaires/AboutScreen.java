/*
 * Shows the bundled startup page in a WebView with no zoom or scrollbars and turns taps on its
 * special links into actions: opening web pages in the browser, starting the Help screen, or
 * closing this screen.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutScreen extends Activity {
	private AboutScreen	self;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Kept because inside the WebViewClient below, this means the client, while the Help
		// intent needs the activity as its context.
		self = this;
		setContentView(R.layout.help);
		final WebView view = (WebView) findViewById(R.id.view);
		view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		view.getSettings().setSupportZoom(false);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.equals("http://x/quameto")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")));
				} else if (url.equals("http://x/home")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/mobile/android/arena/")));
				} else if (url.equals("http://x/devel")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/software-development/")));
				} else if (url.equals("http://x/rules")) {
					startActivity(new Intent(self, Help.class));
				} else if (url.equals("http://x/play")) {
					finish();
				} else {
					// Any other link is left to the WebView to load itself.
					return false;
				}
				return true;
			}
		});
		view.loadUrl("file:///android_asset/startup.htm");
	}

}
