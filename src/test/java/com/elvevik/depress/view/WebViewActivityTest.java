/*
 * Checks the single-page screen opened from a tab link: it keeps one page across recreation, loads
 * the intent's URL, follows links in place, takes the page title, steps back through history and
 * finishes when there is none. The MobclickAgent stub writes the resume and pause calls to the
 * log, so the test reads them there.
 */
package com.elvevik.depress.view;

import static com.elvevik.depress.view.MainTabActivityTest.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvevik.depress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void recreatingShowsOnePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "抑郁文章").putExtra("url", "https://m.mindcare.example/a");
        // setup runs the activity to resumed, and recreate destroys and rebuilds it. One fragment
        // afterwards means the restored page was not added a second time.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void showsOnePageAndStepsBackThroughItsHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "抑郁文章").putExtra("url", "https://m.mindcare.example/a").putExtra("tag", 1);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        idleFor(500);
        // The page fragment is tagged with the intent's title.
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("抑郁文章");
        WebView web = page.getWebView().getRefreshableView();
        assertEquals("https://m.mindcare.example/a", shadowOf(web).getLastLoadedUrl());
        assertEquals("onResume " + WebViewActivity.class.getName(), ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);

        // a link loads in place
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.mindcare.example/b"));
        // The client returns false and also calls loadUrl with the link itself, so the last loaded
        // URL changes. No activity is started, unlike a tab page, which opens WebViewActivity
        // instead.
        assertEquals("https://m.mindcare.example/b", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "文章页");
        TextView title = page.getView().findViewById(R.id.title);
        assertEquals("文章页", title.getText().toString());

        // While there is history, a back key press goes back once in the WebView and leaves the
        // activity open.
        shadowOf(web).setCanGoBack(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Once there is no history, the visible back control textview1 finishes the activity.
        View back = page.getView().findViewById(R.id.textview1);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals("onPause " + WebViewActivity.class.getName(), ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
    }
}
