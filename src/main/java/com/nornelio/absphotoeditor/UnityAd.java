/*
 * Wraps Unity Ads for rewarded video. The constructor starts the SDK with the app id from
 * resources and registers this object as its listener. show plays the "rewardedVideo" placement
 * when it is ready, and otherwise shows a short toast. A fully watched video triggers the callback
 * given to setCallback, and the constructor casts its context to Activity.
 */
package com.nornelio.absphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAd implements IUnityAdsListener {

    private static String LOG_TAG;
    private Context context;
    private UnityAdCallback callback = null;


    public UnityAd(Context ctx, boolean testingMode) {
        LOG_TAG = this.getClass().getSimpleName();
        context = ctx;
        UnityAds.initialize((Activity) context, context.getResources().getString(R.string.unity_id), this, testingMode);
        UnityAds.setListener(this);
    }


    public void setCallback(UnityAdCallback cb) {
        callback = cb;
    }


    public void show() {

        // Only plays when the placement is ready, so the user sees the toast instead of waiting
        // for the video to load.
        if (UnityAds.isReady("rewardedVideo")) {
            UnityAds.show((Activity) context, "rewardedVideo");
        } else {
            Toast.makeText(context, context.getString(R.string.notdownload), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onUnityAdsReady(String placementId) {
    }

    @Override
    public void onUnityAdsStart(String placementId) {

    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Only a COMPLETED finish unlocks; a skipped or failed finish does nothing.
        if (finishState == UnityAds.FinishState.COMPLETED) {
            callback.onOpenLock();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
    }


    public interface UnityAdCallback {
        // Called when a rewarded video has been watched to the end
        void onOpenLock();
    }
}
