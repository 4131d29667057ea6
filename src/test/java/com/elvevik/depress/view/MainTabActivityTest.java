/*
 * Drives the four-tab main screen under Robolectric: tab labels and selection, hiding and reusing
 * tab pages, recreation, the back key, the storage permission flow and the ad dialog. The static
 * helpers launch, idleFor, back and loaded are shared with Start, WebViewActivityTest and
 * WebViewFragmentTest. A page loads its URL only after a delay, so tests advance the main looper
 * with idleFor(500) before they read the loaded URL. Shared preferences and installed packages
 * belong to the test application, so several launches in one test see each other's state, and the
 * ad test relies on that.
 */
package com.elvevik.depress.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvevik.depress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    /**
     * setup takes the activity to resumed and visible. idle then runs the main-looper tasks posted
     * so far, but not delayed ones such as the page load.
     */
    static MainTabActivity launch() {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that comes due in that
     * span.
     */
    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends the down event and the up event of one back press.
     */
    static void back(MainTabActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Gives the last URL passed to the page's WebView, or null before any load.
     */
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
        // The page is added at launch, but its URL loads only after a delay, so the URL stays null
        // until idleFor runs.
        assertEquals(null, loaded(page));
        idleFor(500);
        assertEquals(page.getArguments().getString("url"), loaded(page));
        assertTrue(page.getWebView().getRefreshableView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void tabsHideAndShowTheirPagesAndKeepThem() {
        MainTabActivity activity = launch();
        idleFor(500);
        WebViewFragment first = (WebViewFragment) activity.contentFragment;
        activity.findViewById(R.id.tab_job).performClick();
        shadowOf(getMainLooper()).idle();
        WebViewFragment job = (WebViewFragment) activity.contentFragment;
        assertEquals("抑郁文章", job.getTag());
        assertTrue(first.isHidden());
        assertFalse(job.isHidden());
        for (int id : activity.tabIds) {
            assertEquals(id == R.id.tab_job, activity.findViewById(id).isSelected());
        }
        // Adding with the same fragment as both fragments changes nothing and returns false.
        assertFalse(activity.addFragmentContainer(job, job, R.id.container));

        activity.findViewById(R.id.tab_specialty).performClick();
        shadowOf(getMainLooper()).idle();
        // Switching back reuses the first page, which was hidden rather than removed, and keeps
        // its loaded URL without a reload.
        assertSame(first, activity.contentFragment);
        assertTrue(job.isHidden());
        assertFalse(first.isHidden());
        assertEquals(first.getArguments().getString("url"), loaded(first));
        assertEquals(0, shadowOf(first.getWebView().getRefreshableView()).getReloadInvocations());
    }

    @Test
    public void recreatingShowsOnlyTheFirstTabsNewPage() {
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        controller.get().findViewById(R.id.tab_job).performClick();
        shadowOf(getMainLooper()).idle();
        // After recreation the fragment manager holds only the first tab's page, although the
        // second tab was selected before, so the earlier pages do not survive recreation.
        MainTabActivity activity = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, pages.size());
        assertSame(activity.contentFragment, pages.get(0));
        assertEquals("抑郁测试", pages.get(0).getTag());
    }

    @Test
    public void backGoesToTheFirstTabThenExitsOnASecondPressWithin1500ms() {
        MainTabActivity activity = launch();
        activity.findViewById(R.id.tab_fun).performClick();
        shadowOf(getMainLooper()).idle();
        // Pressing back from another tab returns to the first tab and shows no exit hint.
        back(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals("抑郁测试", activity.contentFragment.getTag());
        assertTrue(activity.findViewById(R.id.tab_specialty).isSelected());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Presses come at 0 ms, which shows the hint, at 1500 ms, which is too late so the
        // activity stays, and at 2500 ms, which is 1000 ms after the previous press and finishes
        // the activity. A press must come less than 1500 ms after the one before it.
        back(activity);
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        idleFor(1500);
        back(activity);
        assertFalse(activity.isFinishing());
        idleFor(1000);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsRequestedAndItsResultHandled() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainTabActivity activity = launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Launching asks for the storage permission with request code 100.
        assertEquals(100, request.requestCode);
        assertArrayEquals(perms, request.requestedPermissions);

        // all granted: the @AfterPermissionGranted(100) method checks again and asks anew
        activity.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // denied while the system still asks: no settings dialog
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        activity.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // permanently denied: the settings dialog opens the app's settings for result
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        activity.onRequestPermissionsResult(100, perms, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必需权限", shadowOf(dialog).getTitle().toString());
        assertEquals("没有该权限，此应用程序可能无法正常工作。打开应用设置界面以修改应用权限",
                shadowOf(dialog).getMessage().toString());
        // Draining the queue makes the next entry the one started by the dialog's button.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the permission requests before
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings intent names this app's package in a package: URI.
        assertEquals("package:com.elvevik.depress", settings.intent.getDataString());
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);
    }

    @Test
    public void adDialogShowsFromTheSecondStartUnlessTheFullVersionIsInstalled() {
        launch();
        // The first launch shows no ad and sets the isFisrtStart flag to false in the 抑郁症测试
        // preferences.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("抑郁症测试", Context.MODE_PRIVATE)
                .getBoolean("isFisrtStart", true));

        MainTabActivity activity = launch();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The ad image is a square whose side is 75% of the screen width, truncated: a screen 480
        // pixels wide would give 360.
        int side = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.75f);
        assertEquals(side, ad.findViewById(R.id.ad_img).getLayoutParams().width);
        assertEquals(side, ad.findViewById(R.id.ad_img).getLayoutParams().height);
        ad.findViewById(R.id.ad_download).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://m.mindcare.example/autodown", view.getDataString());
        // The download button opens its link in a viewer with only FLAG_ACTIVITY_NEW_TASK set, and
        // close then dismisses the ad.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        ad.findViewById(R.id.ad_close).performClick();
        assertFalse(ad.isShowing());

        PackageInfo full = new PackageInfo();
        full.packageName = "com.geilixinli.android.full.user";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
        launch();
        // With the full version's package installed, the next launch shows no dialog, so the
        // latest dialog is still the closed ad.
        assertSame(ad, ShadowDialog.getLatestDialog());
    }
}
