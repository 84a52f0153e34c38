/*
 * Stand-in for the Unity Ads SDK, an ad service that no package registry serves: the members the
 * app calls, with no ad network behind them. No ad is ever ready here unless a test's own call to
 * makeReadyForTest has made one ready. See README.
 */
package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

    public enum FinishState { SKIPPED, COMPLETED }

    public enum UnityAdsError { }

    private static IUnityAdsListener listener;
    private static Set<String> readyPlacements = new HashSet<String>();

    public static void initialize(Activity activity, String gameId, IUnityAdsListener l, boolean testMode) {
        listener = l;
    }

    public static void setListener(IUnityAdsListener l) {
        listener = l;
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    /** For tests only: makes one ad of the placement ready, as a loaded ad would be. */
    public static void makeReadyForTest(String placementId) {
        readyPlacements.add(placementId);
    }

    /** Plays a ready ad to its end; the ad is used up. */
    public static void show(Activity activity, String placementId) {
        if (readyPlacements.remove(placementId)) {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
