package components.uie_WebView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;

/**
 * This is a custom WebViewClient that allows the WebView to interact with the parent component.
 * 
 * @see WebViewClient
 */
class UJMLWebViewClient extends WebViewClient
{
	/** The YouTube intent base string */
	private static final String YOU_TUBE_BASE = "vnd.youtube:";

	/** The parent observer to notify */
	private WebPageObserver parent;
	
	/** The delegate WebView to manipulate */
	private WebView delegate;
	
	/** The parent Android application Context to launch YouTube video intents out of */
	private Context context;
	
	/**
	 * Creates a new UJMLWebViewClient initialized with the parent observer and WebView delegate.
	 * 
	 * @param p The parent observer
	 * @param v The WebView delegate
	 */
	public UJMLWebViewClient(WebPageObserver p, WebView v){
		parent = p;
		delegate = v;
		// The context is taken from the WebView so YouTube intents are started from the WebView's
		// own context.
		context = delegate.getContext();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.v("uie", "Page started: " + url);
		Log.v("uie", "Started current URL: " + delegate.getUrl());
		
		// The observer is told of every page start, including pages that follow a redirect.
		parent.pageLoading(url);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	public void onPageFinished(WebView view, String url)
	{
		Log.v("uie", "Page finished: " + url);
		Log.v("uie", "Finished current URL: " + delegate.getUrl());
		
		parent.pageLoaded(url);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
		Log.i("uie", "Page error " + errorCode + "(" + description + ") loading URL: " + failingUrl);
		Log.v("uie", "Error current URL: " + delegate.getUrl());
		
		// The failing URL, not the WebView's current URL, is handed to the observer.
		parent.pageLoadError(failingUrl, errorCode, description);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning false lets the WebView load the URL itself; true means the load was handled
		// here or suppressed.
		boolean result = false;
		Log.d("uie", "shouldOverrideUrlLoading: " + url);
		
		if(parent.shouldPageLoad(url)){
			// The video id is group 1 of the shared pattern, or group 2 for youtu.be links; it is
			// appended to the "vnd.youtube:" scheme.
			Matcher m = uie_WebView.YOU_TUBE_PATTERN.matcher(url);
			if(m.matches()){
				String id = m.group(1) != null ? m.group(1) : m.group(2);
				// We will handle it by casting an Intent to a native YouTube player
				StringBuilder youtubeIntent = new StringBuilder(YOU_TUBE_BASE).append(id);
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeIntent.toString())));
				} catch (ActivityNotFoundException e) {
					// With no YouTube app installed the error is only logged; the URL still counts
					// as handled, so the WebView does not load it either.
					Log.e("uie", e.getMessage(), e);
				}
				result = true;
			} else {
				Log.d("uie", "shouldOverrideUrlLoading new URL: " + url);
			}
		} else {
			// Stay on the current page
			Log.v("uie", "shouldOverrideUrlLoading current URL: " + delegate.getUrl());
			// A URL the observer refuses is swallowed, so the WebView stays on its current page.
			result = true;
		}
		return result;
	}

}
