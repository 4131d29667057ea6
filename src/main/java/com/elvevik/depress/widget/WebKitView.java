package com.elvevik.depress.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.lang.reflect.Field;

/**
 * The pull-to-refresh WebView of fragment_webview. Its pages may run their scripts, and a refresh
 * started in code by setRefreshing calls the OnRefreshListener, as a user's pull does.
 */
public class WebKitView extends PullToRefreshWebView {

    public WebKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onRefreshing(boolean doScroll) {
        super.onRefreshing(doScroll);
        // The library tells the listener only of a released pull (state REFRESHING), not of
        // setRefreshing (MANUAL_REFRESHING), and keeps the listener private.
        if (getState() == State.MANUAL_REFRESHING) {
            OnRefreshListener<WebView> listener = getRefreshListener();
            if (listener != null) {
                listener.onRefresh(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private OnRefreshListener<WebView> getRefreshListener() {
        try {
            Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
            field.setAccessible(true);
            return (OnRefreshListener<WebView>) field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
