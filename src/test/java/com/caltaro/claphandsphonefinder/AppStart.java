/*
 * Walks the app's start-up chain one activity at a time. Each started intent is resolved to its
 * class by name, built to resumed state and printed after the main looper is drained. The walk
 * ends at the first showing dialog, at MainActivity, or when an activity starts nothing further.
 * Output is a flat list of visible text, check boxes, progress bars and named images.
 */
package com.caltaro.claphandsphonefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app in Robolectric, not a test: launches the package's launch
 * intent as Android's launcher does, follows each activity the app opens and prints each screen,
 * until the settings screen shows or a dialog waits for the user. The system property "country"
 * is the network country that the consent gate reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Set before any activity is built, so the first screen already sees the chosen country.
        shadowOf(tm).setNetworkCountryIso(System.getProperty("country", ""));

        // The same launch intent the launcher uses; null ends the loop at once.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            // The started intent must name an explicit component; its class is loaded and checked
            // to be an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and visible, so the layout is inflated and shown.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Drains posted main-thread work, such as dialogs shown from a post, before printing.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Screen: " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            // This is the last dialog created in the whole run, so isShowing filters out one from
            // an earlier screen that has since been dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog: " + dialog.getClass().getName());
                print(dialog.getWindow().getDecorView(), "  ");
                return;
            }
            // The next intent this activity started; null when it started nothing, which ends the
            // loop.
            intent = shadowOf(activity).getNextStartedActivity();
            // MainActivity is printed but never followed, even if it started something.
            if (activity instanceof MainActivity) {
                return;
            }
        }
    }

    /**
     * Depth-first walk of visible views; an invisible or gone view hides its whole subtree. The
     * indent is passed down unchanged, so the output stays flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested first because it is also a TextView; a TextView with empty text
        // prints nothing.
        if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            System.out.println(indent + (box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + bar.getProgress() + " of " + bar.getMax());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
            // The resource the drawable came from, 0 when unknown, in which case only the view's
            // id name is printed.
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "ImageView " + view.getResources().getResourceEntryName(view.getId())
                    + (icon > 0 ? ": " + view.getResources().getResourceEntryName(icon) : ""));
        }
        // Containers are always descended into, after any line printed for the container itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
