package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renribex.droid.statistics.activity.GraphActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class GraphTest extends AppTestCase {

    @Test
    public void theGraphLoadsItsPageOnceAfterThePreview() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivity.class)
                .putExtra("url", "file:///android_asset/charts/views.html");
        WebView view = open(GraphActivity.class, intent).findViewById(R.id.graph0);
        ShadowWebView web = shadowOf(view);
        // From here each load finishes, and its onPageFinished runs on the main looper.
        web.performSuccessfulPageLoadClientCallbacks();
        web.getWebViewClient().onPageFinished(view, "file:///android_asset/charts/preview.html");
        assertEquals("javascript:turn()", web.getLastLoadedUrl());

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
    }
}
