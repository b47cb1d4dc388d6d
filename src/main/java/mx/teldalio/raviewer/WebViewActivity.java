package mx.teldalio.raviewer;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Key shared with the screens that launch this one and with the audio player intent.
     */
    public  static  String      DIR_BASE   =  "DIR_BASE";
    /**
     * Must end with a separator, because "index.html" is appended to it directly.
     */
    String          dirBase         = "";
    WebView         webviewGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle bundle   = getIntent().getExtras();

        if(bundle != null) {
            dirBase = bundle.getString(WebViewActivity.DIR_BASE, "");
        }

        webviewGlobal       = findViewById(R.id.webviewGlobal);
        webviewGlobal.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.toLowerCase().startsWith("file://"))
                {
                    try {
                        view.loadUrl(url);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returning false lets the WebView load the URL itself.
                return false;
            }
        });
        webviewGlobal.setWebChromeClient(new WebChromeClient());
        webviewGlobal.getSettings().setJavaScriptEnabled(true);
        webviewGlobal.getSettings().setAllowFileAccess(true);
        webviewGlobal.getSettings().setLoadWithOverviewMode(true);
        webviewGlobal.getSettings().setUseWideViewPort(true);
        webviewGlobal.getSettings().setSupportMultipleWindows(false);
        // With no cache plus a cleared cache, freshly extracted files are always read from disk.
        webviewGlobal.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webviewGlobal.clearCache(true);
        webviewGlobal.clearFormData();
        webviewGlobal.getSettings().setDomStorageEnabled(true);
        webviewGlobal.getSettings().setLoadsImagesAutomatically(true);
        webviewGlobal.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // That setting exists only from API 17, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webviewGlobal.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webviewGlobal.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // A fresh start loads the index page; on recreation the saved history is restored instead.
        if (savedInstanceState == null)
        {
            String indexFile    = dirBase + "index.html";

            // When index.html is missing, nothing is loaded and the view stays blank.
            if (new File(indexFile).exists()) {
                webviewGlobal.loadUrl("file:///" + indexFile);
            }
        }
        else
        {
            webviewGlobal.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the page's processing while the activity is not in the foreground; onResume
        // resumes it.
        webviewGlobal.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webviewGlobal.onResume();
    }

    @Override
    protected void onDestroy() {
        // A blank page replaces the content before the cache is cleared and the reference dropped.
        webviewGlobal.loadUrl("about:blank");
        webviewGlobal.clearCache(true);
        webviewGlobal   = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and closes the screen only when there is nothing to go
        // back to.
        if(webviewGlobal.canGoBack())
        {
            webviewGlobal.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restores the history saved by onSaveInstanceState; onCreate also restores from the
            // same bundle.
            webviewGlobal.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the bundle that onCreate and onRestoreInstanceState read
        // back.
        webviewGlobal.saveState(outState);
    }
}
