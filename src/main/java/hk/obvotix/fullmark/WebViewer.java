/*
 * Shows one web page inside a WebView, set up from the launching Intent's extras, with an optional
 * share button. onCreate only requests the window progress feature and keeps a reference to the
 * activity, while onChangeLocale sets the layout, reads the extras, configures the view and starts
 * the load. A chrome client copies load progress into the title-bar meter. Once progress reaches
 * 100 it hides the loading panel, jumps to the anchor and reveals the page. When
 * overrideUrlLoading is set, a view client sends some link schemes to other apps or to a new
 * instance of this screen, and loads every other link in the same view.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewer extends ABActivity {

	private WebView myWebView;
	private String anchor;
	Activity activity;
	String urlpage = "", title, url, sharelink;
	Boolean zoomSupport, noBackgroundColor, overrideUrlLoading;
	int pagewidth;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which this class calls only in
		// onChangeLocale, so this has to happen here.
		getWindow().requestFeature(Window.FEATURE_PROGRESS); 
		
		activity = this;

	}
	
	public void onChangeLocale() {
		
		super.onChangeLocale();
		
        setContentView( R.layout.webviewer );  	
        
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
        	title = extras.getString( "title" );
        	url = extras.getString( "link" );
        	anchor = extras.getString( "anchor" );
        	sharelink = extras.getString( "sharelink" );
        	
        	// Defaults to empty so shareOnClick can call equals on it even when the extra is
        	// absent.
        	urlpage = extras.getString( "urlpage" , "");
        	
        	zoomSupport = extras.getBoolean( "zoomSupport" , true);
        	
        	noBackgroundColor = extras.getBoolean( "noBackgroundColor" , false);
        	
        	overrideUrlLoading = extras.getBoolean( "overrideUrlLoading" , false);
        	
        	pagewidth = extras.getInt( "pagewidth" , -1);
        }        	

    	TopBar.add( this , "WebViewer" , title );
    	
        // The share panel stays hidden unless a share link was passed, because shareOnClick puts
        // this link into the shared text.
        if( sharelink != null ) {
        	findViewById(R.id.layoutShare).setVisibility(View.VISIBLE);

        }
        
    	// Set to empty so the length check in the progress callback never sees null.
    	if( anchor == null ) anchor = "";
    	
    	myWebView = (WebView) findViewById(R.id.webview);  
    	
    	if( noBackgroundColor )
    		myWebView.setBackgroundColor(Color.TRANSPARENT);
    	
    	myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	
    	// A wide viewport with overview mode makes a page lay out at its declared viewport width
    	// and start zoomed out to fit the screen.
    	myWebView.getSettings().setUseWideViewPort(true);
    	
		myWebView.getSettings().setJavaScriptEnabled(true);
		
    	if( zoomSupport ) {
    		myWebView.getSettings().setSupportZoom(true);
    		myWebView.getSettings().setBuiltInZoomControls(true);	
    	}
    	
    	myWebView.getSettings().setLoadWithOverviewMode(true);
    	
    	myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    	
    	myWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
              //Activities and WebViews measure progress with different scales.
              //The progress meter will automatically disappear when we reach 100%
            	activity.setProgress(progress * 100);
            	// The anchor is applied by assigning location.hash from JavaScript, which needs
            	// the JavaScript setting above. For example, anchor "top" runs
            	// window.location.hash='top' and scrolls to that element.
            	if( progress == 100 ) {
            		findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            		if( anchor.length() > 0 ) 
            			myWebView.loadUrl( "javascript:window.location.hash='"+anchor+"'" ); 
            		
            		myWebView.setVisibility(View.VISIBLE);
            	}
            }
          });
    	
    	if( overrideUrlLoading )
    	{
    		// Returning true from shouldOverrideUrlLoading stops the WebView from loading the link
    		// by itself. So each branch either hands the URL to another activity or loads it
    		// explicitly.
    		myWebView.setWebViewClient(new WebViewClient() {
	    		
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	
	                if (url != null) {
	                	
	                	//Open in browser
	                	if(url.startsWith("whatsapp://") || url.contains("floorplan_images")) {
	                		Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
	       				            Uri.parse(url));
	       				     startActivity(i);
	       				     return true;
	       				  } 
	                	//Send Email
	                  if (url.startsWith("mailto:")) {
	                      Intent i = new Intent(android.content.Intent.ACTION_SENDTO,        
	                      Uri.parse(url));
	                      	startActivity(i); 
	                      	return true;
	                      }
	                  else //Call Phone Number
	                  if (url.startsWith("tel:")) { 
	                      Intent i = new Intent(Intent.ACTION_VIEW, 
	                      Uri.parse(url));
	                      startActivity(i);
	                      return true;  
	                  }
	                  else
		                if( url.contains("firsthand_detail_app.php") ) {
		                	Intent m = new Intent( activity, WebViewer.class);
		                	Bundle myBundle = new Bundle();
			            	myBundle.putString("title", getResources().getString(R.string.Firsthand_Detail) ); 
			            	myBundle.putString("link", url+"&os=mobile" );
			            	myBundle.putString("urlpage", "firsthanddetail" );
			            	myBundle.putString("sharelink", url );
			            	m.putExtras(myBundle);
			            	startActivity(m);
				            return true;
		                }
	                	
	                }
	              
	                // Any link not matched above loads in this same WebView instead of leaving the
	                // app.
	                view.loadUrl(url);
	                return true;
	            }
	    	});   
    	}
    	
        myWebView.loadUrl( url );

    }
    
    public void shareOnClick( View v ) {
    	
    	String shareMsg;
    	String shareStr = "示例地產新聞稿\n"+title+"\n"+"詳情:"+sharelink;
    	
    	// urlpage is firsthanddetail only when this screen was opened from the detail-page branch
    	// above. That case uses a message with just the fixed heading and the link; otherwise the
    	// message holds the heading, the title and the link.
    	if( urlpage.equals("firsthanddetail") ) {
    		shareMsg = "示例地產一手新盤\n詳情:"+sharelink;
    	}
    	else
    		shareMsg = shareStr;
    	
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
                
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                
        // The chooser title is a localized string, so it follows the app's language setting.
        startActivity(Intent.createChooser(intent, Language.MyLocalizedString( this , R.string.Share_via) ));
    	
    }
	
}
