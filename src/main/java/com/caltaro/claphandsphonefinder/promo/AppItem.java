/*
 * One promoted app id with an install flag and bound view id set by AppRotation; getIconResId
 * finds drawable "apps_" + id at runtime, 0 if absent.
 */
package com.caltaro.claphandsphonefinder.promo;

import android.content.Context;

public class AppItem {

    int appId;
    int imageViewId;
    boolean isInstalled;

    public AppItem(int id) { appId = id;}

    public int getIconResId(Context context) {
        return context.getResources().getIdentifier("apps_" + appId, "drawable", context.getPackageName());
    }
}
