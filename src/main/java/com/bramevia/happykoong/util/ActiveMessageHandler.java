/*
 * Routes messages handled on the app's main thread to whichever activity was last given to
 * setActivity. That activity must be a StampActivity, because handleMessage casts it before
 * forwarding. One shared instance is built lazily on the first context's main looper.
 */
package com.bramevia.happykoong.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bramevia.happykoong.ESLog;
import com.bramevia.happykoong.activity.StampActivity;

public class ActiveMessageHandler extends Handler{
    private Activity activity = null;

    private static ActiveMessageHandler sInstance;

    /**
     * Later calls return the same handler whatever context they pass; only the first context
     * supplies the looper.
     */
    public static ActiveMessageHandler instance(final Context context) {
        if (sInstance == null) {
            sInstance = new ActiveMessageHandler(
                    context.getMainLooper());
        }
        return sInstance;
    }

    public ActiveMessageHandler(Looper looper) {
        super(looper);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {

        return activity;
    }

    @Override
    public void handleMessage(Message msg) {
        ESLog.d("ActiveMessageHandler handleMessage " + msg.toString());
        ((StampActivity)this.activity).onPushMessage(msg);
        super.handleMessage(msg);
    }
}
