/*
 * Shows one web page in a WebView inside an activity, where the launching intent can choose the
 * layout, the WebView id and the page address. onCreate accepts only the WEB_VIEW or MAIN action,
 * inflates the layout, finds the WebView, resolves the URL, configures the view and loads it. A
 * failure at any step logs and finishes the activity. getMetaDataUrl supplies a fallback address,
 * and the two inner classes handle calls and alerts coming from page scripts.
 */
package eu.cyvevan.matyibase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MatyiHelp extends Activity {

    private static final String TAG 
    	= "MatyiWebV";
    
    public static final String 
        WEB_VIEW
        = "eu.cyvevan.matyibase.MatyiHelp.WEB_VIEW";
    public static final String  
        EXTRA_LAYOUT_ID
        = "eu.cyvevan.matyibase.MatyiHelp.LAYOUT_ID";
    
    public static final String  
        EXTRA_WEB_VIEW_ID
        = "eu.cyvevan.matyibase.MatyiHelp.WEB_VIEW_ID";
    
    public static final String  
        EXTRA_URL
        = "eu.cyvevan.matyibase.MatyiHelp.URL";
    
    
    WebView webView;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * Script-interface calls use it to move off the WebView's background thread.
     */
    Handler handler = new Handler();

    /**
     * Returns the string stored under the "url" meta-data key of this activity's manifest entry,
     * or null when the activity info cannot be found or has no meta-data.
     */
    String getMetaDataUrl(){
        PackageManager pm = getPackageManager();
        ActivityInfo actInfo = null;
        try {
            actInfo = pm.getActivityInfo(
                getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        };
        Bundle metaData = (actInfo == null)?null:actInfo.metaData;
        Log.d(TAG, " actInfo:"+actInfo+" metaData:"+metaData);
        return (metaData != null)?metaData.getString("url"):null;
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final Intent intent = getIntent();
        
        // Any other action finishes at once without setting a layout.
        if (!WEB_VIEW.equals(intent.getAction())
            && !Intent.ACTION_MAIN.equals(intent.getAction())){
            Log.e(TAG, "onCreate() action unhandled:"+intent.getAction());
            finish();
        }else{
            final int  layoutId = intent.getIntExtra(
                EXTRA_LAYOUT_ID, R.layout.matyihelp); 
            setContentView(layoutId);

            final int  webViewId = intent.getIntExtra(
                EXTRA_WEB_VIEW_ID, R.id.matyiWebView); 
            
            webView = (WebView)findViewById(webViewId);
            
            if (webView == null){
                Log.e(TAG, "onCreate() " +
                    "WebView id:"+webViewId+" not found in layout id:"+layoutId);
                finish();
            }else{
                // Address precedence is the EXTRA_URL extra, then the manifest "url" meta-data,
                // then the bundled asset index.html; for example, a launch with no extra and no
                // meta-data loads the asset page.
                String url = intent.getStringExtra(EXTRA_URL);
                if (url == null){
                    url = getMetaDataUrl();
                }
                if (url == null){
                    url = "file:///android_asset/index.html";
                }
                
                final WebSettings webSettings = webView.getSettings();
                webSettings.setSavePassword(false);
                webSettings.setSaveFormData(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(false);
                
                webView.setWebChromeClient(new MyWebChromeClient());
                webView.setWebViewClient(new WebViewClient());

                webView.addJavascriptInterface(
                    new DemoJavaScriptInterface(), "demo");
                webView.loadUrl(url);
            }
        }
    }
    
    final class DemoJavaScriptInterface {

        public void clickButton() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d(TAG, "clickButton()");
                }
            });
        }
    }
    
    
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            Log.d(TAG, message);
            // Confirming and returning true tells the WebView the alert was handled, so no dialog
            // is shown and the script continues; the message only reaches the log.
            result.confirm();
            return true;
        }
    }
}
