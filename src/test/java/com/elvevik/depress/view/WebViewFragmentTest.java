/*
 * Exercises the page fragment shown in tabs: refresh and load progress, load errors, link
 * handling, the forum and training tabs, saving a capture with a footer, sharing to WeChat and
 * downloads. RenderedWebView replaces WebView.capturePicture so that captures have a chosen size.
 * Saved JPEGs land in the 抑郁症测试 folder on external storage, where savedPath reads them back. The
 * helpers open a tab and wait out its delayed load, then open the page menu and click an item.
 */
package com.elvevik.depress.view;

import static android.os.Looper.getMainLooper;
import static com.elvevik.depress.view.MainTabActivityTest.idleFor;
import static com.elvevik.depress.view.MainTabActivityTest.launch;
import static com.elvevik.depress.view.MainTabActivityTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvevik.depress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewFragmentTest.RenderedWebView.class)
public class WebViewFragmentTest {

    /** Plays the renderer: the captured page is width x height, or empty while width is 0. */
    @Implements(WebView.class)
    public static class RenderedWebView extends ShadowWebView {
        /**
         * These fields are static, so a value set once holds for later captures, and each test
         * that saves sets both first. A width of 0 leaves the picture unrecorded, which gives an
         * empty capture.
         */
        static int width;
        static int height;

        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            if (width > 0) {
                picture.beginRecording(width, height);
                picture.endRecording();
            }
            return picture;
        }
    }

    /**
     * Waits 500 ms after the click because the page's URL load runs only after a delay.
     */
    static WebViewFragment page(MainTabActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        idleFor(500);
        return (WebViewFragment) activity.contentFragment;
    }

    static WebView web(WebViewFragment page) {
        return page.getWebView().getRefreshableView();
    }

    static View view(WebViewFragment page, int id) {
        return page.getView().findViewById(id);
    }

    /**
     * ImageButton2 opens the page menu. The newest dialog after clicking the item is the one that
     * item opened, or the menu itself when the item opens nothing.
     */
    static Dialog menu(WebViewFragment page, int item) {
        view(page, R.id.ImageButton2).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstRefreshLoadsLaterOnesReloadAndFullProgressHidesTheOverlay() {
        WebViewFragment page = page(launch(), R.id.tab_specialty);
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(page.getArguments().getString("url"), loaded(page));
        // The first load runs as a refresh, so the pull view stays refreshing until the page
        // finishes.
        assertTrue(page.getWebView().isRefreshing());
        client.onPageStarted(web, loaded(page), null);
        // Network images are blocked while the page loads and unblocked once it finishes.
        assertTrue(web.getSettings().getBlockNetworkImage());
        client.onPageFinished(web, loaded(page));
        assertFalse(page.getWebView().isRefreshing());
        assertFalse(web.getSettings().getBlockNetworkImage());

        // Only progress 100 hides the loading overlay; at 99 the overlay stays visible.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 99);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(page, R.id.loadingLayout).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, view(page, R.id.loadingLayout).getVisibility());

        // A refresh after the first load reloads the current page instead of loading the URL
        // again. setRefreshing reaches the listener only through WebKitView's manual-refresh hook.
        page.getWebView().setRefreshing(true);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void loadErrorShowsTheOverlayAndTappingItRefreshes() {
        WebViewFragment page = page(launch(), R.id.tab_specialty);
        WebView web = web(page);
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded(page));
        // An error after the page has finished still brings back the overlay. It hides the
        // overlay's progress bar, shows a tap-to-refresh message with an icon above it and loads a
        // local error page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", loaded(page));
        shadowOf(getMainLooper()).idle();
        TextView toast = (TextView) view(page, R.id.toast);
        assertEquals(View.VISIBLE, view(page, R.id.loadingLayout).getVisibility());
        assertEquals(View.GONE, view(page, R.id.loadProgressBar).getVisibility());
        assertEquals("抱歉，加载失败\n点击刷新", toast.getText().toString());
        assertNotNull(toast.getCompoundDrawables()[1]);
        assertEquals("file:///android_asset/erroe.html", loaded(page));

        // Tapping the message hides the overlay and loads the tab's URL with a new load rather
        // than a reload, leaving the error page behind.
        toast.performClick();
        assertEquals(View.GONE, view(page, R.id.loadingLayout).getVisibility());
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertEquals(page.getArguments().getString("url"), loaded(page));
    }

    @Test
    public void aLinkInATabOpensWebViewActivityAndTheTabStays() {
        MainTabActivity activity = launch();
        WebViewFragment page = page(activity, R.id.tab_specialty);
        String url = loaded(page);
        // Returning true stops the tab's WebView from following the link. Instead, WebViewActivity
        // opens with the link, the tab's label as title and tag 0, and the tab's page and URL
        // argument stay as they were.
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "https://m.mindcare.example/a"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://m.mindcare.example/a", intent.getStringExtra("url"));
        assertEquals("抑郁测试", intent.getStringExtra("title"));
        assertEquals(0, intent.getIntExtra("tag", -1));
        assertEquals(url, loaded(page));
        assertEquals(url, page.getArguments().getString("url"));
    }

    @Test
    public void forumButtonOpensTheDownloadPage() {
        MainTabActivity activity = launch();
        WebViewFragment page = page(activity, R.id.tab_fun);
        String url = loaded(page);
        // In the forum tab, textview1 is a visible button with a left icon. It opens the download
        // page in WebViewActivity and leaves the tab's URL argument unchanged.
        TextView button = (TextView) view(page, R.id.textview1);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(button.getCompoundDrawables()[0]);
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://m.psychtest.example/down/", intent.getStringExtra("url"));
        assertEquals(url, page.getArguments().getString("url"));
    }

    @Test
    public void trainingLoadsOnlyOnceOpened() {
        WebViewFragment page = page(launch(), R.id.tab_love);
        // The training tab starts behind a gate: no menu button and no load until openTrain is
        // pressed.
        assertEquals(View.GONE, view(page, R.id.ImageButton2).getVisibility());
        assertEquals(View.VISIBLE, view(page, R.id.openTrainView).getVisibility());
        assertEquals(null, loaded(page));

        view(page, R.id.openTrain).performClick();
        assertEquals(View.GONE, view(page, R.id.openTrainView).getVisibility());
        assertEquals(View.VISIBLE, view(page, R.id.ImageButton2).getVisibility());
        idleFor(500);
        assertEquals(page.getArguments().getString("url"), loaded(page));

        // A second launch skips the gate and loads at once, so the gate's opening is remembered
        // after the activity is gone.
        page = page(launch(), R.id.tab_love);
        assertEquals(View.GONE, view(page, R.id.openTrainView).getVisibility());
        assertEquals(page.getArguments().getString("url"), loaded(page));
    }

    @Test
    public void savingStacksTheFooterScaledToThePageWidth() {
        WebViewFragment page = page(launch(), R.id.tab_specialty);
        Dialog menu = menu(page, R.id.tv_cancel);
        assertNotNull(menu.findViewById(R.id.tv_screen_share));
        assertNotNull(menu.findViewById(R.id.tv_invite));
        assertFalse(menu.isShowing());

        // The footer, 360 x 100, is scaled to the page width and stacked below the page. A 360 x
        // 500 page gives 360 x 600, and a 720 x 1000 page doubles the footer to 720 x 200, for 720
        // x 1200.
        int[][] pages = {{360, 500, 600}, {720, 1000, 1200}}; // footer is 360 x 100
        for (int[] size : pages) {
            RenderedWebView.width = size[0];
            RenderedWebView.height = size[1];
            menu(page, R.id.tv_save_local);
            assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
            Bitmap saved = BitmapFactory.decodeFile(savedPath());
            assertEquals(size[0], saved.getWidth());
            assertEquals(size[2], saved.getHeight());
        }
    }

    @Test
    public void savingNothingCapturedFails() {
        // A zero width leaves the capture empty, so saving reports failure.
        RenderedWebView.width = 0;
        menu(page(launch(), R.id.tab_specialty), R.id.tv_save_local);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageImageAndLinkGoToWeChat() {
        MainTabActivity activity = launch();
        WebViewFragment page = page(activity, R.id.tab_specialty);
        RenderedWebView.width = 360;
        RenderedWebView.height = 400;
        // Each pair is a share button and the scene number WeChat receives: 1 for the moments
        // button and 0 for the friend button.
        int[][] buttons = {{R.id.webview_share_to_wx_circle, 1}, {R.id.webview_share_to_wx_friend, 0}};
        for (int[] button : buttons) {
            // Screen share saves the capture first, then sends the path of that newest file as the
            // image.
            menu(page, R.id.tv_screen_share).findViewById(button[0]).performClick();
            Intent wx = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", wx.getComponent().getClassName());
            assertEquals(button[1], wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertEquals(savedPath(), wx.getStringExtra("_wximageobject_imagePath"));

            // Invite sends the page's current URL as a web page link with a fixed title and
            // description.
            menu(page, R.id.tv_invite).findViewById(button[0]).performClick();
            wx = shadowOf(activity).getNextStartedActivity();
            assertEquals(button[1], wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertEquals(loaded(page), wx.getStringExtra("_wxwebpageobject_webpageUrl"));
            assertEquals("心理测试", wx.getStringExtra("_wxobject_title"));
            assertEquals("给力心理测试", wx.getStringExtra("_wxobject_description"));
        }
    }

    @Test
    public void downloadsGoToTheViewerAndLogTheirSize() {
        MainTabActivity activity = launch();
        WebView web = web(page(activity, R.id.tab_specialty));
        // A download opens its URL in a viewer with FLAG_ACTIVITY_NEW_TASK and logs the content
        // length through the LogCat helper, which the stub writes under the tag LogCat.
        shadowOf(web).getDownloadListener().onDownloadStart("http://m.mindcare.example/a.apk", "", "", "", 2048);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://m.mindcare.example/a.apk", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("文件大小=2048", ShadowLog.getLogsForTag("LogCat").get(0).msg);
    }

    /**
     * Sorting by path puts the last-named file at the end. With names made of millisecond times
     * plus .jpg, that is the newest save.
     */
    static String savedPath() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "抑郁症测试").listFiles();
        Arrays.sort(files);
        return files[files.length - 1].getAbsolutePath();
    }
}
