/*
 * Builds WeChat share messages and hands each one to send. A message is either a web page link
 * with a title and description, or an image file with a small thumbnail. For every request, send
 * makes a new API object, registers the app id and sends the request to the chosen scene. Callers
 * pass WECHAT_FRIEND or WECHAT_MOMENT as the scene.
 */
package com.elvevik.depress.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends web pages and images to WeChat through the WeChat Open SDK.
 */
public class WxShareAndLoginUtils {
    /** The publisher's WeChat app id goes here; this one is a placeholder. */
    public static final String WX_APP_ID = "wx_app_id_placeholder";
    public static final int WECHAT_FRIEND = SendMessageToWX.Req.WXSceneSession;
    public static final int WECHAT_MOMENT = SendMessageToWX.Req.WXSceneTimeline;
    private static final int THUMB_SIZE = 150;

    public static void WxUrlShare(Context context, String url, String title, String description, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        send(context, "webpage", msg, scene);
    }

    /** Sends the image file at path, with a small thumbnail of the bitmap. */
    public static void WxBitmapShare(Context context, Bitmap bitmap, String path, int scene) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(path);
        WXMediaMessage msg = new WXMediaMessage(image);
        // Scales the thumbnail to 150 pixels wide and keeps the aspect ratio. A 360 x 400 capture
        // gives 150 * 400 / 360 = 166 after integer division. A very wide bitmap can give 0, so
        // the height is raised to at least 1.
        int height = THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth();
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, Math.max(height, 1), true));
        send(context, "img", msg, scene);
    }

    private static void send(Context context, String type, WXMediaMessage msg, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, false);
        api.registerApp(WX_APP_ID);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags each request with its kind and the time in milliseconds, so separate sends get
        // different transaction ids.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
