package com.elvevik.depress.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.elvevik.depress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    static MainTabActivity launch() {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static String loaded(WebViewFragment page) {
        return shadowOf(page.getWebView().getRefreshableView()).getLastLoadedUrl();
    }

    @Test
    public void launchShowsTheFirstTabAndLoadsItsPage() {
        MainTabActivity activity = launch();
        String[] labels = {"抑郁测试", "抑郁文章", "抑郁论坛", "心理训练"};
        for (int i = 0; i < 4; i++) {
            TextView tab = activity.findViewById(activity.tabIds[i]);
            assertEquals(labels[i], tab.getText().toString());
            assertEquals(i == 0, tab.isSelected());
        }
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("抑郁测试", page.getTag());
        assertEquals("抑郁测试", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(null, loaded(page));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(page.getArguments().getString("url"), loaded(page));
        assertTrue(page.getWebView().getRefreshableView().getSettings().getJavaScriptEnabled());
    }
}
