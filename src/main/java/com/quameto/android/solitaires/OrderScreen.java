/*
 * Loads an order web page for a product id in a WebView and watches for a checkout URL so it can
 * report an order id back to the caller. The result starts as RESULT_CANCELED and becomes
 * RESULT_OK once a checkout URL is seen. When that URL carries a nonzero order id, the result
 * becomes RESULT_FIRST_USER with an "oid" extra and the screen closes. The window's progress bar,
 * left lock icon, right page icon and title follow the page as it loads.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OrderScreen extends Activity
{
	private OrderScreen activity;
	
	WebView webView;
	
	Boolean handleOrderUrl(String orderUrl)
	{
		long orderId = 0;

		setResult(RESULT_OK);

		try
		{
			final String parameterName = "oid=";
			
			int index = orderUrl.indexOf(parameterName, 0);
			
			if (index >= 0)
			{
				// Takes the text after "oid=" up to the next "&" or the end of the string; for
				// example, "?x=1&oid=42&y=2" gives 42. Any parse failure leaves orderId at 0.
				orderId = Long.parseLong(orderUrl.substring(index + parameterName.length(),
						(index = orderUrl.indexOf('&', index + parameterName.length())) >= 0 ? index : orderUrl.length())); 
			}
		}
		catch (Exception e) {};
		
		// An id of 0 counts as no order, so the URL then loads normally in the WebView.
		final Boolean handled = orderId != 0;
		
		if (handled)
		{
			final Intent intent = new Intent();
			
			intent.putExtra("oid", orderId);
			
			setResult(RESULT_FIRST_USER, intent);
			
			finish();
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setResult(RESULT_CANCELED);
		
		activity = this;
		
		final Window window = getWindow();
		
		// Window features must be requested before setContentView.
		window.requestFeature(Window.FEATURE_PROGRESS);
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		window.requestFeature(Window.FEATURE_RIGHT_ICON);
		
		setContentView(R.layout.help);
		
		setTitle("Order Android Solitaires Arena");

		webView = (WebView)findViewById(R.id.view);
		
		// 40715 is the product id used when the caller passes none; it fills the pid parameter of
		// the start URL.
		final int pid = getIntent().getIntExtra("product_id", 40715);

		webView.setWebChromeClient(new WebChromeClient()
		{
			
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Window progress runs from 0 to 10000, so the percentage is multiplied by 100.
				activity.setProgress(newProgress * 100);

				// Shows the full lock icon once loading reaches 100 percent, and the partial lock
				// while loading.
				if (newProgress == 100)
				{
					getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, Resources.getSystem().getDrawable(android.R.drawable.ic_secure));
				}
				else
				{
					getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, Resources.getSystem().getDrawable(android.R.drawable.ic_partial_secure));
				}
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon)
			{
				getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, new BitmapDrawable(icon));
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				activity.setTitle(title + ": " + webView.getUrl());
			}
			
		});

		webView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	boolean handled = false;
		    	
		    	// Only URLs with this checkout prefix are inspected; all others load inside the
		    	// WebView.
		    	if (url.startsWith("https://www.mobihand.com/mobileCart/mc3.asp?"))
		    	{
		    		handled = handleOrderUrl(url);
		    	}
		    	
		        return handled;
		    }
		});

		setProgress(0);
		
		final String initialUrl = "https://www.mobihand.com/mobileCart/mc1.asp?posid=81&pid=%d";
		final String productUrl = String.format(initialUrl, pid);

		webView.loadUrl(productUrl);
	}
}
