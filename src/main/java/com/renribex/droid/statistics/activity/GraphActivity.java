/*
 * Shows a chart full screen in landscape inside a WebView, with caching off and JavaScript on. It
 * first loads a bundled chart page, and once that page finishes it loads the URL passed in the
 * intent extra "url" and then calls the page's turn() function.
 */
package com.renribex.droid.statistics.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.renribex.droid.statistics.R;

public class GraphActivity extends BaseActivity {

    private WebView graphView;
    private Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        graphView = (WebView) findViewById(R.id.graph0);
        // The cache is cleared here and disabled below, so each visit fetches the chart afresh.
        graphView.clearCache(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getSupportActionBar().hide();
        graphView.loadUrl("file:///android_asset/charts/preview.html");
        graphView.getSettings().setAppCacheEnabled(false);
        graphView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        graphView.getSettings().setJavaScriptEnabled(true);
        // Below Android 6.0 the view draws in software and at high render priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            graphView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        graphView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Requires the starting intent to carry a "url" extra; with no extras at all,
                // getExtras() returns null and this line throws.
                graphView.loadUrl(getIntent().getExtras().getString("url"));
                graphView.loadUrl("javascript:turn()");

            }
        });

    }
}
