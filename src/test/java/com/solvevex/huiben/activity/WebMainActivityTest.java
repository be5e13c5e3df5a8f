/*
 * Opens the web activity with a "banner" extra pointing at the server's advert page. It checks
 * that the page loads, that the WebViewClient loads http(s) links in the same WebView itself and
 * cancels other schemes, and that tapping the header finishes the activity.
 */
package com.solvevex.huiben.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cp.huiben.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebMainActivityTest {
    private static final String LINK = "http://127.0.0.1:18731/files/advert.html";

    private WebMainActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebMainActivity.class).putExtra("banner", LINK);
        return Robolectric.buildActivity(WebMainActivity.class, intent).setup().get();
    }

    @Test
    public void loadsBannerAndKeepsHttpLinksInside() {
        WebMainActivity activity = open();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A false return leaves the navigation to the WebView. The changed last-loaded URL shows
        // the client itself called loadUrl.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1:18731/next.html"));
        assertEquals("https://127.0.0.1:18731/next.html", shadowOf(web).getLastLoadedUrl());
        // other schemes are cancelled and not loaded
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        // The last-loaded URL is unchanged, so the tel: link was refused without loading.
        assertEquals("https://127.0.0.1:18731/next.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tapOnHeaderCloses() {
        WebMainActivity activity = open();
        activity.findViewById(R.id.relativeLayout).performClick();
        assertTrue(activity.isFinishing());
    }
}
