/*
 * Keeps one process-wide instance plus a static install check. openApp tries launch intents for
 * the primary and then the alternate package. When neither can be launched, it falls back to
 * openStore, which tries a market link and then a web link for the primary package.
 */
package com.caltaro.claphandsphonefinder.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens listed apps or their store pages. One shared instance, as with PreferenceStore.
 */
public class AppLauncher {
    private static AppLauncher instance;

    private AppLauncher() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static AppLauncher getInstance(Context c) {
        if (instance == null) {
            instance = new AppLauncher();
        }

        return instance;
    }

    /**
     * Asks the package manager for the package; NameNotFoundException is the not-installed answer,
     * and any other outcome counts as installed.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the primary package if installed, else the alternate, else opens the store page.
     */
    public void openApp(Activity activity, String primary, String alternate) {
        PackageManager pm = activity.getPackageManager();
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity.
        Intent launch = pm.getLaunchIntentForPackage(primary);
        if (launch == null) {
            launch = pm.getLaunchIntentForPackage(alternate);
        }
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            openStore(activity, primary, alternate);
        }
    }

    /**
     * Opens the primary package's store page in the store app, or on the web when no app handles
     * market links.
     */
    public void openStore(Activity activity, String primary, String alternate) {
        try {
            // ActivityNotFoundException means no app handles market links, for example when no
            // store app is installed; the same id is then opened as a web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + primary)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + primary)));
        }
    }
}
