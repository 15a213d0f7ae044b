/*
 * Shows the bundled help page from the app's assets in a WebView, with a title-bar spinner while
 * it is set up. Links whose URL contains a fixed host string open in an external viewer through
 * ACTION_VIEW; all other links load inside the WebView.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Help extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setProgressBarIndeterminateVisibility(true);
	    
		setContentView(R.layout.help);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		final WebView webView = (WebView)findViewById(R.id.view);

		// The client and page are set up on every resume, so coming back to the screen reloads the
		// help page.
		webView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	boolean handled = url.contains("solitairemaker.example");
		    	
		    	if (handled)
		    	{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
		    	}
		    	
		        return handled;
		    }
		});
		
		webView.loadUrl("file:///android_asset/index.htm");
		
		setProgressBarIndeterminateVisibility(false);
	}
}
