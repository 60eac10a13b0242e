/*
 * Drives the launcher path under Robolectric, faking the phone's country through the
 * TelephonyManager shadow, and checks where the GDPR gate sends the user. Outside the EU it
 * records a non-EU answer and goes straight on. In the EU a consent dialog blocks back until
 * agreement, and the agreement is then stored in three places: the answer, the MoPub stub and
 * shared preferences.
 */
package com.caltaro.claphandsphonefinder.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.caltaro.claphandsphonefinder.LoadingActivity;
import com.caltaro.claphandsphonefinder.MainActivity;
import com.caltaro.claphandsphonefinder.R;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GDPRCheckActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Launches the app as the launcher does, in the given network country. */
    Activity launch(String country) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The country is set before the activity is built, because setup runs the gate's whole
        // start-up lifecycle at once.
        shadowOf(tm).setNetworkCountryIso(country);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Ensures the manifest's launcher entry is the gate, so each test starts where a user
        // would.
        assertEquals(GDPRCheckActivity.class.getName(), launch.getComponent().getClassName());
        Activity gate = Robolectric.buildActivity(GDPRCheckActivity.class, launch).setup().get();
        // Runs whatever setup posted to the main looper, so the gate's posted steps are done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return gate;
    }

    /** Asserts that the gate went on to LoadingActivity, and that one on to MainActivity. */
    static void assertGoesOn(Activity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        // setup runs LoadingActivity's start-up lifecycle, during which it must start MainActivity
        // and finish itself.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void outsideTheEuTheLaunchGoesOnAsNoneEuUser() {
        Activity gate = launch("us");
        assertGoesOn(gate);
        // With no dialog shown, the stored answer is NONE_EU_USER and the GDPR status reads false.
        assertEquals(ConsentAnswer.NONE_EU_USER, GDPRCheckActivity.getConsentAnswer(app));
        assertFalse(GDPRCheckActivity.readGdprStatus(app));
    }

    @Test
    public void inTheEuTheConsentDialogAsksAndAgreeIsStored() throws Exception {
        Activity gate = launch("de");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog && dialog.isShowing());
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        String loading = ((TextView) gate.findViewById(R.id.txt_loading_gdpr)).getText().toString();
        // Any string of loading_txt passes, whichever entry the gate picks.
        assertTrue(loading, Arrays.asList(app.getResources().getStringArray(R.array.loading_txt)).contains(loading));
        // While the dialog is open, back must neither finish the gate nor start the next activity.
        gate.onBackPressed();
        assertFalse("Back is blocked", gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());

        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(ConsentAnswer.EXPLICITY_YES, GDPRCheckActivity.getConsentAnswer(app));
        assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
        // The default of 0 makes a missing timestamp fail.
        assertTrue(app.getSharedPreferences("shared_gdpr_info_claphands", 0).getLong("shared_gdpr_info.consentAnswer_time", 0) > 0);
        assertTrue(GDPRCheckActivity.readGdprStatus(app));
        assertGoesOn(gate);
    }

    @Test
    public void onCdmaTheSimCountryDecides() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // On a CDMA phone, the French SIM brings up the dialog even though the network country is
        // us.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setSimCountryIso("fr");
        launch("us");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConsentDialog);
    }
}
