package com.elvevik.depress.view;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.elvevik.depress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Starts the app's launcher in Robolectric and prints what its first screen shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int id : activity.tabIds) {
            TextView tab = activity.findViewById(id);
            System.out.println("tab " + tab.getText() + (tab.isSelected() ? "  [selected]" : ""));
        }
        WebViewFragment page = (WebViewFragment) activity.contentFragment;
        System.out.println("page " + ((TextView) page.getView().findViewById(R.id.title)).getText()
                + " loads " + shadowOf(page.getWebView().getRefreshableView()).getLastLoadedUrl());
    }
}
