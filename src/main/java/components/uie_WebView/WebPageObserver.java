package components.uie_WebView;

/**
 * This interface is highly specific for the web page lifecycle.
 * 
 * @see uie_WebView
 */
public interface WebPageObserver
{
	 /**
	  * This method is called just before the WebView begins to load a page (after a redirect if any).
	  *
	  * @param url The URL of the page about to be loaded.
	  */
	 void pageLoading(String url);
	 
	 /**
	  * This method is called after the WebView has received all buffers from a page.
	  *
	  * @param url The loaded page's original URL (not any redirected URL).
	  */
	 void pageLoaded(String url);
	 
	 /**
	  * This method is  called when a page load error occurs.
	  * 
	  * @param url The URL of the failing page.
	  * @param errorCode The error code of the failure.
	  * @param description The error description.
	  */
	 void pageLoadError(String url, int errorCode, String description);
	 
	 /**
	  * This method is called when the WebView encounters a URL load instance.
	  *
	  * @param url The URL to load.
	  * @return <code>true</code> if the URL should be loaded, <code>false</code> otherwise
	  */
	 boolean shouldPageLoad(String url);
}
