/*
 * Shows one WebViewFragment built from the extras of the starting intent, which must hold the
 * title under MainTabActivity.KEY_TITLE for the fragment tag. It reports resumes and pauses to
 * MobclickAgent and passes the back key to the fragment.
 */
package com.elvevik.depress.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.elvevik.depress.R;
import com.umeng.analytics.MobclickAgent;

public class WebViewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A new fragment is added below, so the saved one is not restored beside it.
        super.onCreate(null);
        setContentView(R.layout.activity_webview);
        mWebViewFragment = new WebViewFragment();
        // The intent must carry extras, since the next line reads the title from these arguments.
        mWebViewFragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag = mWebViewFragment.getArguments().getString(MainTabActivity.KEY_TITLE);
        transaction.add(R.id.container,mWebViewFragment,tag);
        transaction.commitAllowingStateLoss();

    }


    private WebViewFragment mWebViewFragment;

    public void onResume() {
        super.onResume();
        //统计页面
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed; the fragment's onKeyBack decides what happens, so default
            // back handling never runs here.
            mWebViewFragment.onKeyBack();
            return  true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
