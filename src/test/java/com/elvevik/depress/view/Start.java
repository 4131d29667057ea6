/*
 * Starts the main tab screen and waits out the first page's delayed load. It then prints each tab
 * label, marking the selected one, followed by the first page's title and loaded URL.
 */
package com.elvevik.depress.view;

import static com.elvevik.depress.view.MainTabActivityTest.idleFor;
import static com.elvevik.depress.view.MainTabActivityTest.launch;
import static com.elvevik.depress.view.MainTabActivityTest.loaded;

import android.widget.TextView;

import com.elvevik.depress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher in Robolectric and prints what its first screen shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainTabActivity activity = launch();
        // Without this wait the page has not loaded yet, and the URL would print as null.
        idleFor(500);
        for (int id : activity.tabIds) {
            TextView tab = activity.findViewById(id);
            System.out.println("tab " + tab.getText() + (tab.isSelected() ? "  [selected]" : ""));
        }
        WebViewFragment page = (WebViewFragment) activity.contentFragment;
        System.out.println("page " + ((TextView) page.getView().findViewById(R.id.title)).getText()
                + " loads " + loaded(page));
    }
}
