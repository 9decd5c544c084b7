/*
 * Hosts a WebView that POSTs a string from the launching intent to a remote loan endpoint, then
 * watches each finished page load to decide when to close. When a loaded URL exactly equals one of
 * two URLs from Constants.Url, the activity returns RESULT_OK with a boolean "kissht_status" extra
 * and finishes: false for the cancel URL, true for the redirect URL. A progress bar tracks
 * loading, and the back key walks the web history first.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import lorvotro.doseatdealerapp.R;
import lorvotro.singleton.Constants;
import lorvotro.util.NotificationUtil;

public class KisshtLoanAppActivity extends LorvotroBaseActivity {

    WebView wv;
    ProgressBar pb;
    final String TAG = "KisshtLoanAppActivity";
    String dataToSend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags are set before super.onCreate because the base onCreate reads them.
        // reloadOnRestart is false so a restart does not recreate the activity and post the form
        // again.
        showBackBtn = true;
        reloadOnRestart = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kissht_loan_app);
        init();
        assign();
        // init must run first so dataToSend holds the "data_to_load" extra. Its bytes, in the
        // platform default charset, form the POST body.
        wv.postUrl("https://kissht.com/api/apihandler/fastloan", dataToSend.getBytes());
    }
    void init() {
        wv = findViewById(R.id.web_view);
        pb = findViewById(R.id.progress_bar);
        dataToSend = getIntent().getStringExtra("data_to_load");
    }
    void assign() {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setAppCacheEnabled(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setVerticalScrollBarEnabled(true);
        wv.setHorizontalScrollBarEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                NotificationUtil.printConsoleLog(TAG, "Webview onPageFinished url", url);
                // Matching is exact string equality, so a URL that differs in any character
                // matches neither branch, and the page stays open.
                if(url.equals(Constants.Url.getKisshtCancelUrl())) {
                    setResultAndExit(false);
                } else if(url.equals(Constants.Url.getKisshtRedirectUrl())) {
                    setResultAndExit(true);
                }
                super.onPageFinished(view, url);
            }
        });
        wv.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress){
                // Values 0 and 100 both hide the bar, so it is visible only while a load is
                // partway done.
                if(progress >0 && progress<100) {
                    pb.setProgress(progress);
                    pb.setVisibility(ProgressBar.VISIBLE);
                } else {
                    pb.setVisibility(ProgressBar.GONE);
                }
            }
        });
    }

    private void setResultAndExit(boolean isSuccessful) {
        Intent intent = new Intent();
        intent.putExtra("kissht_status", isSuccessful);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when the WebView has no history left does the default handling run and finish the
        // activity without setting a result here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(wv.canGoBack()) {
                wv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
