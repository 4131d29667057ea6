/*
 * Hosts four web-page tabs in one container, asks for the storage write permission, and on
 * launches after the first may show a full-screen promotional dialog. onCreate requests the
 * permission, builds one WebViewFragment per tab with its URL, title and tag as arguments, wires
 * the tab views to onClick and clicks the first tab. onClick sends tab clicks through
 * addFragmentContainer, which hides the fragment held in contentFragment and shows or adds the
 * chosen one, then marks the matching tab selected. The back key returns to the first tab or, from
 * that tab, needs a second press within 1.5 seconds to finish.
 */
package com.elvevik.depress.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvevik.depress.R;
import com.elvevik.depress.utils.ToastUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainTabActivity extends FragmentActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Cache for the $ lookup, keyed by view id; it must exist before initUI runs, since initUI
     * calls $.
     */
    private SparseArray<View> mViewForId;
    /**
     * Tab view ids in display order; index 0 is the tab clicked at start and by the back key.
     */
    final int[] tabIds = new int[]{R.id.tab_specialty, R.id.tab_job, R.id.tab_fun, R.id.tab_love};
    private boolean isFirst = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUI builds every tab anew, so saved fragments are not restored beside them.
        super.onCreate(null);
        setContentView(R.layout.activity_main_tab);
        checkPerm();
        mViewForId = new SparseArray<>();
        initUI();
        // Must follow initUI, which creates mSpecialtyWebViewFragment; initAd calls addClickEffect
        // on that fragment, so the reverse order would use a null field.
        initAd();
    }
    String[] params = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onResume() {
        super.onResume();
        if(isFirst) {
            // isFirst is cleared before the check, so each time it is set the request is made at
            // most once.
            isFirst =false;
            if (!EasyPermissions.hasPermissions(this, params)) {
                EasyPermissions.requestPermissions(this, "需要读写本地权限", WRITE_EXTERNAL_STORAGE, params);
            }
        }
    }

    /**
     * EasyPermissions calls this method again once request code WRITE_EXTERNAL_STORAGE is
     * granted, so the code here must match the one passed to requestPermissions.
     */
    @AfterPermissionGranted(WRITE_EXTERNAL_STORAGE)
    private void checkPerm(){
        if (!EasyPermissions.hasPermissions(this, params)) {
            EasyPermissions.requestPermissions(this, "需要读写本地权限", WRITE_EXTERNAL_STORAGE, params);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied here and reruns the @AfterPermissionGranted method once everything
        // is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Once the user has chosen not to be asked again, the system prompt no longer appears, so
        // a dialog leading to the app settings screen is shown instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale("没有该权限，此应用程序可能无法正常工作。打开应用设置界面以修改应用权限")
                    .setTitle("必需权限")
                    .build()
                    .show();
        } else {
            EasyPermissions.hasPermissions(this, params);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when the settings screen opened by AppSettingsDialog returns.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            EasyPermissions.hasPermissions(this, params);
        }
    }
    private Dialog mADdialog;

    /**
     * A stored flag skips the dialog on the very first launch: that run only writes false, and
     * each later run shows the dialog unless the named package is installed.
     */
    private void initAd() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        boolean isFisrtStart = sharedPreferences.getBoolean("isFisrtStart", true);
        if(isFisrtStart){
            // commit writes synchronously, so the flag is stored before the method returns.
            sharedPreferences.edit().putBoolean("isFisrtStart", false).commit();
        }else{
            //不是第一次 显示广告
            //广告不需要显示 用户版 完整版
            boolean isInstallUser = getAppInstallStatus(this, "com.geilixinli.android.full.user");
            if (isInstallUser) {
                return;
            }
            mADdialog = new Dialog(this, R.style.DialogStyle);
            View view = LayoutInflater.from(this).inflate(R.layout.layout_ad, null);
            mADdialog.setContentView(view);
            View close = mSpecialtyWebViewFragment.addClickEffect(view.findViewById(R.id.ad_close));
            close.setOnClickListener(this);
            View image = view.findViewById(R.id.ad_img);
            image.setOnClickListener(this);
            View download = view.findViewById(R.id.ad_download);
            download.setOnClickListener(this);
            DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(display);
            // The image is a square three quarters of the screen width, e.g. a 1080 px wide screen
            // gives 810 by 810 px.
            int p = (int) (display.widthPixels * 0.75f);
            image.getLayoutParams().height = p;
            image.getLayoutParams().width = p;
            Window dialogWindow = mADdialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog window is sized to the whole display, with its content centered.
            lp.width = display.widthPixels;
            lp.height = display.heightPixels;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setWindowAnimations(R.style.dialogAnimAd);
            dialogWindow.setAttributes(lp);
            mADdialog.show();
        }
    }

    /**
     * Each tab's fragment is created up front, but only a clicked one is added to the container.
     * performClick on the first tab goes through onClick, so the first fragment is added and its
     * tab selected.
     */
    private void initUI() {
        mSpecialtyWebViewFragment = getFragment(mSpecialtyWebViewFragment, TAG_TEST,"抑郁测试", "https://m.mindcare.example/xlcs/27.html?appname=yyzcs&device=huawei&system=android");
        mJobWebViewFragment = getFragment(mJobWebViewFragment, TAG_PAGE,"抑郁文章", "https://m.mindcare.example/article?appname=yyzcs&device=huawei&system=android");
        mFunWebViewFragment = getFragment(mFunWebViewFragment,TAG_COMMENT, "抑郁论坛", "https://m.mindcare.example/question?appname=yyzcs&device=huawei&system=android");
        mLoveWebViewFragment = getFragment(mLoveWebViewFragment, TAG_STUDY,"心理训练", "https://appstore.huawei.com/app/C10389385");
        for (int id:tabIds){
            $(id).setOnClickListener(this);
        }
        $(tabIds[0]).performClick();
    }
    /**
     * One tag per tab in tabIds order, stored in each fragment's arguments under KEY_TAG.
     */
    public static final int TAG_TEST = 0;
    public static final int TAG_PAGE = 1;
    public static final int TAG_COMMENT = 2;
    public static final int TAG_STUDY = 3;
    /**
     * Argument keys also used by WebViewActivity, which reads KEY_TITLE as its fragment tag.
     */
    public static final String KEY_TITLE="title";
    public static final String KEY_URL="url";
    public static final String KEY_TAG="tag";
    public static final int WRITE_EXTERNAL_STORAGE = 100;

    /**
     * Packs url, title and tag into the new fragment's arguments; the title later becomes its
     * FragmentManager tag in addFragmentContainer.
     */
    private WebViewFragment getFragment(WebViewFragment name, int tag, String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL,url);
        bundle.putString(KEY_TITLE,title);
        bundle.putInt(KEY_TAG, tag);
        WebViewFragment testFragment = new WebViewFragment();
        testFragment.setArguments(bundle);
        return testFragment;
    }

    private WebViewFragment mSpecialtyWebViewFragment;
    private WebViewFragment mJobWebViewFragment;
    private WebViewFragment mLoveWebViewFragment;
    private WebViewFragment mFunWebViewFragment;
    /**
     * Fragment now in the container; null until the first tab click, then passed as fromFragment
     * so it is hidden on the next switch.
     */
    public Fragment contentFragment;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.tab_specialty:
                addFragmentContainer(contentFragment,mSpecialtyWebViewFragment, R.id.container);
                changeTab(viewId);
                break;
            case R.id.tab_job:
                addFragmentContainer(contentFragment,mJobWebViewFragment, R.id.container);
                changeTab(viewId);
                break;
            case R.id.tab_fun:
                addFragmentContainer(contentFragment,mFunWebViewFragment, R.id.container);
                changeTab(viewId);
                break;
            case R.id.tab_love:
                addFragmentContainer(contentFragment,mLoveWebViewFragment, R.id.container);
                changeTab(viewId);
                break;
            case R.id.ad_close:
                if(mADdialog!=null){
                    mADdialog.dismiss();
                }
                break;
            case R.id.ad_download:
            // The image and the download button open the same link; FLAG_ACTIVITY_NEW_TASK starts
            // the handling activity in its own task.
            case R.id.ad_img:
                Uri uri = Uri.parse("http://m.mindcare.example/autodown");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

        }
    }

    /**
     * Only the tab matching tabId ends up selected; all others are cleared.
     */
    private void changeTab(int tabId){
        for (int id:tabIds){
            $(id).setSelected(id==tabId);
        }
    }

    /**
     * Finds a view once and caches it; a null result is not cached, so a missing id is searched
     * again on every call. The cast is unchecked, so a wrong T fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id){
        View view = mViewForId.get(id);
        if (view != null)
            return (T) view;
        view = findViewById(id);
        if (view != null)
            mViewForId.put(id, view);
        return (T) view;
    }

    /**
     * Returns false, and does nothing, when toFragment is already added and is the current content.
     * The comparison is by tag, which is the fragment title.
     */
    public boolean addFragmentContainer(Fragment fromFragment, Fragment toFragment, int container) {
        if (contentFragment != null && toFragment.isAdded()
                && contentFragment.getTag().equals(toFragment.getTag())) {
            return false;
        }
        // Set before the commit, so the next click already compares against this fragment even
        // though the transaction runs later.
        contentFragment=toFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag = toFragment.getArguments().getString(KEY_TITLE);
        if (fromFragment != null)
            transaction.hide(fromFragment);
        if (toFragment.isAdded()) {
            transaction.show(toFragment);
        } else {
            // The tag is the title, which the check above and onKeyDown compare.
            transaction.add(container, toFragment, tag);
        }
        // Allows the switch even after state is saved; such a change is then not kept in the saved
        // state.
        transaction.commitAllowingStateLoss();
        return true;
    }

    private boolean isExit;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(contentFragment.getTag().equals(mSpecialtyWebViewFragment.getTag())){
                if (!isExit) {
                    isExit = true;
                    ToastUtils.showToast("再按一次退出应用",this);
                    // exitRun clears isExit after 1500 ms, so only a second press within that time
                    // finishes; a press at 2 s shows the toast again.
                    handler.postDelayed(exitRun, 1500);
                } else {
                    finish();
                }
            }else{
               $(tabIds[0]).performClick();
            }
            // Back is consumed in both branches, so default handling never finishes the activity
            // from another tab.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the activity is destroyed keeps its window from outliving
        // the activity.
        if (mADdialog != null) {
            mADdialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Created on the main thread during construction, so exitRun runs on the UI thread.
     */
    Handler handler = new Handler();
    Runnable exitRun = new Runnable() {
        @Override
        public void run() {
            isExit = false;
        }
    };


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves the info null and yields false.
     */
    private boolean getAppInstallStatus(Activity activity, String appPkg) {
        PackageInfo kbPackageInfo = null;
        try {
            kbPackageInfo = activity.getPackageManager().getPackageInfo(appPkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return kbPackageInfo != null;
    }
}
