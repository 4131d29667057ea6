/*
 * Shows a web page inside a pull-to-refresh view, either as a tab of MainTabActivity or as the
 * body of WebViewActivity, configured by the title, URL and tag arguments. onActivityCreated wires
 * the header button, the share button and the web clients, and a page load only starts when the
 * refresh control fires. The WebViewClient and WebChromeClient callbacks post LOAD_* messages to
 * mHandler, which shows or hides the loading overlay. The share button opens a bottom menu; its
 * screenshot choices draw the whole page into a bitmap, append a footer image, save the result and
 * keep its path, and the feature dialog then sends either that image or the page URL. Views are
 * fetched through the $ cache, which only works after onActivityCreated has run and while
 * getView() is non-null.
 */
package com.elvevik.depress.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alidao.auth.utils.LogCat;
import com.elvevik.depress.R;
import com.elvevik.depress.utils.CommonUtil;
import com.elvevik.depress.utils.WxShareAndLoginUtils;
import com.elvevik.depress.widget.WebKitView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

/**
 * This one listener serves the share button and both targets in the feature dialog, and onClick
 * tells them apart by view id.
 */
public class WebViewFragment extends Fragment implements OnClickListener {
    /**
     * Message codes sent as msg.what to mHandler.
     */
    public static final int LOAD_START = 0;
    public static final int LOAD_FINISH = 1;
    public static final int LOAD_ERROR = 2;
    private WebKitView mWebView;
    /**
     * True once a refresh has loaded the argument URL; the error callback clears it so the next
     * refresh starts over from that URL.
     */
    private boolean mIsFirstLoad;
    private Context mContext;
    /**
     * Cache of views already found by $, keyed by view id.
     */
    private SparseArray<View> mViewForId;
    /**
     * Tab tag from the arguments, or -1 when none was passed.
     */
    private int mTag;
    /**
     * Built lazily on first use by either bottom-menu share choice and reused after that.
     */
    private Dialog featuresDialog;
    /**
     * 1 shares the captured image and 0 shares the current page URL; onClick reads it when a share
     * target is tapped.
     */
    private int shareType;
    /**
     * Path of the last saved page-plus-footer image; it stays at its earlier value when a capture
     * produces an empty picture.
     */
    private String longGraphPath;
    /**
     * Whole-page capture without the footer; it is passed to the image share together with
     * longGraphPath.
     */
    private Bitmap shareBitmap;

    public WebKitView getWebView() {
        return mWebView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so later code can test whether the fragment sits in MainTabActivity or
        // WebViewActivity.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be created before the first $ call below, because $ reads this map.
        mViewForId = new SparseArray<View>();

        String title = getArguments().getString(MainTabActivity.KEY_TITLE);
        final String url = getArguments().getString(MainTabActivity.KEY_URL);
        mTag = getArguments().getInt(MainTabActivity.KEY_TAG, -1);

        ((TextView) $(R.id.title)).setText(title);

        // Inside WebViewActivity the button acts as back. In the TAG_COMMENT tab, it instead opens
        // a fixed page in a new WebViewActivity. Any other tag leaves the button hidden.
        if (mContext instanceof WebViewActivity) {
            TextView tvBack = $(R.id.textview1);
            tvBack.setVisibility(View.VISIBLE);
            addClickEffect(tvBack).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKeyBack();
                }
            });
        } else if (mTag == MainTabActivity.TAG_COMMENT) {
            TextView tvDownLoadBtn = $(R.id.textview1);
            tvDownLoadBtn.setVisibility(View.VISIBLE);
            // Compound drawables are not drawn without bounds, so the bounds are set to the
            // drawable's minimum size first.
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.contacts_add);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvDownLoadBtn.setCompoundDrawables(drawable, null, null, null);
            addClickEffect(tvDownLoadBtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the arguments so that only KEY_URL changes and this fragment's own
                    // bundle stays untouched.
                    Bundle args = new Bundle(getArguments());
                    args.putString(MainTabActivity.KEY_URL, "http://m.psychtest.example/down/");
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
        }

        initShare();

        // needActivation must run before mWebView is assigned, because it only touches the overlay
        // and share views.
        boolean autoRefresh = needActivation();
        mWebView = $(R.id.webview);
        if (autoRefresh) {
            // The 500 ms delay gives the view time to be laid out before the refresh control is
            // shown and the load starts.
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.setRefreshing(true);
                }
            }, 500); // 延迟500毫秒
        }
        mWebView.setOnRefreshListener(new OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // The page is only ever loaded through a refresh. The first refresh, and the first
                // after a load error, loads the argument URL; later ones reload the current page.
                if (!mIsFirstLoad) {
                    mIsFirstLoad = true;
                    mWebView.getRefreshableView().loadUrl(url);
                } else {
                    mWebView.getRefreshableView().reload();
                }
            }
        });
        // Client callbacks are attached after the refresh listener and before any delayed refresh
        // can fire.
        initSet();
    }

    /**
     * Returns false only in the main TAG_STUDY tab while the "isOpenTrain" flag is unset. In that
     * case it hides the share button and shows the overlay instead. Tapping the overlay stores the
     * flag with a synchronous commit() and then starts the first load, so later visits load at
     * once.
     */
    private boolean needActivation() {
        // Outside the main TAG_STUDY tab this check is skipped, so the caller refreshes right
        // away.
        if (mContext instanceof MainTabActivity && mTag == MainTabActivity.TAG_STUDY) {
            final SharedPreferences mPreferences = mContext.getSharedPreferences(
                    getString(R.string.app_name), Context.MODE_PRIVATE);
            boolean isOpenTrain = mPreferences.getBoolean("isOpenTrain", false);
            if (!isOpenTrain) {
                $(R.id.ImageButton2).setVisibility(View.GONE);
                $(R.id.openTrainView).setVisibility(View.VISIBLE);
                $(R.id.openTrain).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // commit() writes the flag before the refresh is scheduled, so the overlay
                        // does not come back on the next visit.
                        mPreferences.edit().putBoolean("isOpenTrain", true).commit();
                        $(R.id.openTrainView).setVisibility(View.GONE);
                        $(R.id.ImageButton2).setVisibility(View.VISIBLE);
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.setRefreshing(true);
                            }
                        }, 500); // 延迟500毫秒
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * The share button uses this fragment as its listener, so a tap reaches the ImageButton2 case
     * in onClick.
     */
    private void initShare() {
        ImageButton btnShare = $(R.id.ImageButton2);
        btnShare.setImageResource(R.drawable.news_share);
        addClickEffect(btnShare);
        btnShare.setOnClickListener(this);
    }

    private Dialog createFeaturesDialog() {
        Dialog dialog = new Dialog(mContext, R.style.DialogStyle);
        // 填充对话框的布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_webview_features_layout, null);
        dialog.setContentView(view);

        // Both targets route to onClick, which reads shareType to pick between an image share and
        // a URL share.
        addClickEffect(view.findViewById(R.id.webview_share_to_wx_circle)).setOnClickListener(this);
        addClickEffect(view.findViewById(R.id.webview_share_to_wx_friend)).setOnClickListener(this);

        Window dialogWindow = dialog.getWindow();
        // 获得窗体的属性
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Gives the dialog the full screen width; getScreenWidth expects mContext to be an
        // Activity.
        params.width = getScreenWidth(mContext);
        // 设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        dialogWindow.setAttributes(params);
        return dialog;
    }

    private void showBottomDialog() {
        // A fresh menu dialog is built on each tap; its buttons close it through the final local
        // reference.
        final Dialog dialog = new Dialog(mContext, R.style.DialogTheme);
        View view = View.inflate(mContext, R.layout.dialog_custom_layout, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        view.findViewById(R.id.tv_screen_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is captured before the feature dialog opens, so shareBitmap and
                // longGraphPath are ready when a target is tapped.
                captureWebViewKitKat();
                dialog.dismiss();

                if (featuresDialog == null)
                    featuresDialog = createFeaturesDialog();
                shareType = 1;
                featuresDialog.show();
            }
        });

        view.findViewById(R.id.tv_invite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareType = 0;
                dialog.dismiss();

                if (featuresDialog == null)
                    featuresDialog = createFeaturesDialog();
                featuresDialog.show();
            }
        });

        view.findViewById(R.id.tv_save_local).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                captureWebViewKitKat();
                // Success is judged only by whether a saved path exists after the capture.
                if (TextUtils.isEmpty(longGraphPath)) {
                    Toast.makeText(mContext, "保存失败", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "保存成功", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the deprecated capturePicture to record the whole page content rather than just the
     * visible area.
     */
    private void captureWebViewKitKat() {
        @SuppressWarnings("deprecation")
        Picture picture = mWebView.getRefreshableView().capturePicture();
        int width = picture.getWidth();
        int height = picture.getHeight();
        // An empty picture, such as one taken before any content has drawn, skips the bitmap work
        // entirely.
        if (width > 0 && height > 0) {
            // RGB_565 uses two bytes per pixel, which halves memory for tall pages compared with
            // ARGB_8888.
            shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(shareBitmap);
            picture.draw(canvas);
            Bitmap footer = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.share_term_table_footer);
            newBitmap(shareBitmap, footer);
        }
    }

    /**
     * Stacks the footer under the page image at the same width and saves the result. Example: a
     * 1080x3000 page with a 720x240 footer gives a footer height of 240*1080/720 = 360, so the
     * footer is scaled to 1080x360 and the output is 1080x3360.
     */
    public void newBitmap(Bitmap bitmap, Bitmap footer) {
        Bitmap newBitmap;
        int width = bitmap.getWidth();
        if (footer.getWidth() != width) {
            // Keeps the footer's aspect ratio at the page width; integer division drops any
            // fraction.
            int height = (footer.getHeight() * width) / footer.getWidth();
            newBitmap = Bitmap.createBitmap(width, bitmap.getHeight() + height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(newBitmap);
            footer = resizeBitmap(footer, width, height);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(footer, 0, bitmap.getHeight(), null);
        } else {
            newBitmap = Bitmap.createBitmap(width, bitmap.getHeight() + footer.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(footer, 0, bitmap.getHeight(), null);
        }
        // The saved path is kept for the save-local check and for the image share in onClick.
        longGraphPath = CommonUtil.saveBitmap2file(newBitmap, mContext);
    }

    /**
     * Scales along each axis on its own, so the result is exactly newWidth by newHeight even when
     * the aspect ratio changes.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        float scaleWidth = ((float) newWidth) / bitmap.getWidth();
        float scaleHeight = ((float) newHeight) / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The true flag turns on bitmap filtering, which smooths the scaled footer.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public void onClick(View v) {
        // The two share ids exist only inside featuresDialog, so the dialog is already built by
        // the time they reach this switch.
        switch (v.getId()) {
            case R.id.ImageButton2:
                showBottomDialog();
                break;

            case R.id.webview_share_to_wx_circle:
                if (shareType == 1) {
                    WxShareAndLoginUtils.WxBitmapShare(mContext, shareBitmap, longGraphPath, WxShareAndLoginUtils.WECHAT_MOMENT);
                } else if (shareType == 0) {
                    WxShareAndLoginUtils.WxUrlShare(mContext, mWebView.getRefreshableView().getUrl(), "心理测试", "给力心理测试", WxShareAndLoginUtils.WECHAT_MOMENT);
                }
                // Closes the feature dialog after the share call whatever shareType holds.
                featuresDialog.cancel();
                break;

            case R.id.webview_share_to_wx_friend:
                if (shareType == 1) {
                    WxShareAndLoginUtils.WxBitmapShare(mContext, shareBitmap, longGraphPath, WxShareAndLoginUtils.WECHAT_FRIEND);
                } else if (shareType == 0) {
                    WxShareAndLoginUtils.WxUrlShare(mContext, mWebView.getRefreshableView().getUrl(), "心理测试", "给力心理测试", WxShareAndLoginUtils.WECHAT_FRIEND);
                }
                featuresDialog.cancel();
                break;
        }
    }

    /**
     * Casts the context to Activity, so any other Context type throws ClassCastException.
     */
    public int getScreenWidth(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    private void initSet() {
        mWebView.getRefreshableView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Network images are held back while the page loads and let through again in
                // onPageFinished, so text shows first.
                mWebView.getRefreshableView().getSettings().setBlockNetworkImage(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the refresh spinner here as well as in the LOAD_FINISH handler, so either
                // path stops it.
                mWebView.onRefreshComplete();
                mWebView.getRefreshableView().getSettings().setBlockNetworkImage(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println("errorCode=" + errorCode);
                // Shows the error overlay and then swaps in a local asset page. The next refresh
                // loads the argument URL again instead of reloading that page.
                mIsFirstLoad = false;
                mHandler.obtainMessage(LOAD_ERROR).sendToTarget();
                // The overlay message is queued before this load, and the later LOAD_FINISH from
                // the local page hides the overlay again.
                view.loadUrl("file:///android_asset/erroe.html");

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // In the main tab, every link opens in a new WebViewActivity carrying a copy of
                // this fragment's arguments with the URL swapped. Returning true leaves the tab's
                // own page where it is.
                if (mContext instanceof MainTabActivity) {
                    // The copy keeps the tab's title and tag, so the new activity's fragment sets
                    // up its header the same way.
                    Bundle args = new Bundle(getArguments());
                    args.putString(MainTabActivity.KEY_URL, url);
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                    return true;
                } else {
                    // Outside the main tab, links load in this same view, which keeps a back
                    // history for onKeyBack.
                    view.loadUrl(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        mWebView.getRefreshableView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only full progress counts as finished; partial updates are ignored.
                if (newProgress == 100) {
                    mHandler.obtainMessage(LOAD_FINISH).sendToTarget();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only WebViewActivity lets the page title replace the header; the main tab keeps
                // the title from its arguments.
                if (!TextUtils.isEmpty(title) && mContext instanceof WebViewActivity) {
                    // 设置网页标题
                    ((TextView) $(R.id.title)).setText(title);
                }
            }
        });
        mWebView.getRefreshableView().setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                LogCat.w("文件大小=" + contentLength);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The URL goes to whichever app handles ACTION_VIEW, and NEW_TASK lets that app
                // start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Turns the client callbacks into overlay changes: LOAD_START shows the progress state,
     * LOAD_FINISH hides the overlay and ends the refresh, and LOAD_ERROR shows the error text with
     * a tappable retry icon.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_START:
                    showEmptyView();
                    break;
                case LOAD_FINISH:
                    hideEmptyView();
                    mWebView.onRefreshComplete();
                    break;
                case LOAD_ERROR:
                    showEmptyView("抱歉，加载失败\n点击刷新");
                    break;

            }
            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Progress state: no message, no icon and a visible progress bar.
     */
    public void showEmptyView() {
        showEmptyView("", 0, true);
    }

    /**
     * Error state: the given message with the R.drawable.bad icon, which makes the text a retry
     * button.
     */
    public void showEmptyView(String errorMsg) {
        showEmptyView(errorMsg, R.drawable.bad, false);
    }

    public void hideEmptyView() {
        $(R.id.loadingLayout).setVisibility(View.GONE);
    }

    public void showEmptyView(String errorMsg, int drawable, boolean isProgress) {
        View mView = $(R.id.loadingLayout);
        TextView tv = $(R.id.toast);
        mView.setVisibility(View.VISIBLE);
        // An empty message leaves the previous text in place.
        if (!TextUtils.isEmpty(errorMsg)) {
            tv.setText(errorMsg);
        }
        if (drawable > 0) {
            Drawable mDrawable = mContext.getResources().getDrawable(drawable);
            mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
            tv.setCompoundDrawables(null, mDrawable, null, null);
            // Tapping the error text hides the overlay and starts a refresh, which reloads through
            // the refresh listener.
            addClickEffect(tv).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEmptyView();
                    mWebView.setRefreshing(true);
                }
            });
        } else {
            // Without an icon the text is set not clickable, but any listener set earlier stays
            // attached.
            tv.setClickable(false);
            tv.setCompoundDrawables(null, null, null, null);
        }
        // The progress bar shows only in the progress state.
        $(R.id.loadProgressBar).setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks the view up in the cache first and only then in the fragment's root view; the
     * unchecked cast means a wrong T fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        View view = mViewForId.get(id);
        if (view != null) {
            return (T) view;
        }
        // getView() must be non-null here, so calls are only valid while the fragment's view
        // exists.
        view = getView().findViewById(id);
        if (view != null) {
            // Ids that are not found are not cached, so a later call searches again.
            mViewForId.put(id, view);
        }

        return (T) view;
    }

    // 点击出来透明效果
    public View addClickEffect(View view) {
        // Fades the view to 30% opacity on press and back to full on release or cancel; fill-after
        // holds each end state.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AlphaAnimation anim = new AlphaAnimation(1f, 0.3f);
                        anim.setDuration(300);
                        anim.setFillAfter(true); // true:视图停在动画结束状态
                        v.startAnimation(anim);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        AlphaAnimation anim1 = new AlphaAnimation(0.3f, 1f);
                        anim1.setDuration(300);
                        anim1.setFillAfter(true); // true:视图停在动画结束状态
                        v.startAnimation(anim1);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });
        // Returns the same view so a listener can be chained onto the call.
        return view;
    }

    public void onKeyBack() {
        // Steps back through the page history first, and closes the activity only when there is no
        // history left.
        if (!mWebView.getRefreshableView().canGoBack()) {
            getActivity().finish();
        } else {
            mWebView.getRefreshableView().goBack();
        }
    }

}
