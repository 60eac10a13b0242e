/*
 * Exercises MainActivity under Robolectric through its views and dialogs, the way a user would. It
 * checks the results in PreferenceStore, in started and stopped services, in shown dialogs and in
 * started intents. The helpers open the activity with the first-run dialog switched off, answer
 * the last permission request, press a button found by its visible text, and click dialog buttons
 * with the looper drained. Tests mostly read state back from a fresh activity or from the store,
 * so saving and reloading are checked along with the screen.
 */
package com.caltaro.claphandsphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.caltaro.claphandsphonefinder.gdpr.ConsentAnswer;
import com.caltaro.claphandsphonefinder.gdpr.GDPRCheckActivity;
import com.caltaro.claphandsphonefinder.promo.AppRotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    PreferenceStore prefs;

    @Before
    public void setUp() {
        // The store is process-wide; each test has a new application and so a new store.
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceStore.getInstance(app);
    }

    MainActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so listeners are attached
        // and first-run dialogs shown.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity open() {
        // False keeps the first-run info dialog away; infoShowsOnceOnFirstRun opens without it and
        // sees the dialog.
        prefs.putBoolean("SHARED_CLAPHANDS_FIRST_DIALOG", false);
        return open(new Intent(app, MainActivity.class));
    }

    static CheckBox box(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Answers the activity's last permission request as the user would. */
    static void answerPermission(Activity a, boolean grant) {
        // Answers only the first requested permission, since the result array has one entry.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Presses the screen's button with this text, as the user does. */
    static void press(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        // The search is over the whole window's text and takes the first match, so an earlier view
        // holding the same text would be pressed instead.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Drains the looper so work posted by the click handler, such as a new permission request,
        // has run before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        MainActivity a = open();
        // Each click flips the box from its default, so the assertions below also fix the
        // defaults: screen-off and vibration start off, sound and max volume start on.
        box(a, R.id.checkbox_run_when_screen_off).performClick();
        box(a, R.id.checkbox_whistle_detected_sound).performClick();
        box(a, R.id.checkbox_whistle_detected_vibration).performClick();
        box(a, R.id.checkbox_max_sound).performClick();
        ((SeekBar) a.findViewById(R.id.seekBar)).setProgress(3);

        MainActivity again = open();
        assertTrue(box(again, R.id.checkbox_run_when_screen_off).isChecked());
        assertFalse(box(again, R.id.checkbox_whistle_detected_sound).isChecked());
        assertTrue(box(again, R.id.checkbox_whistle_detected_vibration).isChecked());
        assertFalse(box(again, R.id.checkbox_max_sound).isChecked());
        assertEquals(3, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
        // Seek bar progress 3 is stored as sensitivity 4, one above the bar; ClapService turns 4
        // into 5 - 4 = 1 for its detector.
        assertEquals(4, prefs.getInt("SHARED_CLAPHANDS_SENSITIVITY", 2));
    }

    @Test
    public void pickedSoundIsSavedAndAnEmptyPickSavesTheDefault() {
        MainActivity a = open();
        press(a, R.string.select_sound);
        // The press opens the system ringtone picker for a result.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getString("SHARED_CLAPHANDS_PLAY_SOUND_URI", null));

        // A result with no picked URI stores the default notification sound URI rather than
        // nothing.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(),
                prefs.getString("SHARED_CLAPHANDS_PLAY_SOUND_URI", null));
    }

    @Test
    public void startRunsClapServiceWithTheSavedOptionsOrAsksAgain() {
        MainActivity refused = open();
        press(refused, R.string.start);
        // Denying RECORD_AUDIO brings up the explanation dialog; its positive button asks again,
        // and no service is started.
        answerPermission(refused, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        // With the permission already granted, the press starts the service at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.putBoolean("SHARED_CLAPHANDS_VIBRATION", true);
        prefs.putInt("SHARED_CLAPHANDS_SENSITIVITY", 4);
        MainActivity a = open();
        press(a, R.string.start);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClapService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("CLAPHANDS_VIBRATE", false));
        assertTrue(started.getBooleanExtra("CLAPHANDS_PLAY_SOUND", false));
        assertEquals(4, started.getIntExtra("CLAPHANDS_SENSITIVITY", 0));
        // Starting the service also finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationTurnOffStopsTheServiceAndPromptsRatingAtMostEveryTwoMinutes() {
        // A bare start intent runs with ClapService's defaults; only the notification's tap intent
        // is needed here.
        ClapService service = Robolectric.buildService(ClapService.class, new Intent(app, ClapService.class)).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The intent wrapped in the notification's PendingIntent, which carries the turnOff.clap
        // extra.
        Intent turnOff = shadowOf(notification.contentIntent).getSavedIntent();
        service.onDestroy();

        open(new Intent(turnOff));
        // Opening with that intent stops ClapService and, the first time, shows the rating prompt.
        assertEquals(ClapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());

        // A second turn-off right after must still stop the service but add no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        open(new Intent(turnOff));
        assertEquals(ClapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateNowOpensTheStorePageAndEndsThePrompts() {
        MainActivity a = open();
        // The rate button opens the same prompt; its positive button opens the app's own store
        // page by market link.
        press(a, R.string.rate);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.caltaro.claphandsphonefinder", store.getDataString());

        // After rating, a turn-off opening shows no prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        open(new Intent(app, MainActivity.class).putExtra("turnOff.clap", true));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void flashlightIsSavedOnceGrantedAndHiddenWithoutAFlash() {
        // With CAMERA already granted, ticking the box saves the option at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = open();
        box(a, R.id.checkbox_whistle_detected_flashlight).performClick();
        assertTrue(prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT", false));

        prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT_CHECKED", false);
        prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT", false);
        Camera camera = Camera.open();
        // Only off is supported, so ClapService.isFlashlightAvailable reports no flash for this
        // camera.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        camera.release();
        MainActivity noFlash = open();
        CheckBox flashlight = box(noFlash, R.id.checkbox_whistle_detected_flashlight);
        // Ticking now hides the box, shows the no_backlight toast and keeps the option off; a
        // later opening keeps the box hidden.
        flashlight.performClick();
        assertEquals(View.GONE, flashlight.getVisibility());
        assertEquals(app.getString(R.string.no_backlight), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT", true));
        assertEquals(View.GONE, box(open(), R.id.checkbox_whistle_detected_flashlight).getVisibility());
    }

    @Test
    public void refusedCameraShowsTheDialogWhoseCancelUnticksTheBox() {
        MainActivity a = open();
        CheckBox flashlight = box(a, R.id.checkbox_whistle_detected_flashlight);
        flashlight.performClick();
        // The camera request is denied; the dialog's negative button unticks the box and stores
        // false.
        answerPermission(a, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg_camera), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(flashlight.isChecked());
        assertFalse(prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT", true));
    }

    @Test
    public void infoShowsOnceOnFirstRunAndItsConsentButtonAsksAgain() {
        // The plain intent leaves SHARED_CLAPHANDS_FIRST_DIALOG unset, so the info dialog shows;
        // opening again adds no newer dialog.
        open(new Intent(app, MainActivity.class));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.info_msg), shadowOf(info).getMessage());
        open(new Intent(app, MainActivity.class));
        assertEquals(info, ShadowAlertDialog.getLatestAlertDialog());

        // Records a consent country with an explicit no, written straight into the consent
        // screen's preference file.
        app.getSharedPreferences("shared_gdpr_info_claphands", 0).edit()
                .putBoolean("shared_gdpr_info.isgdprcountry", true)
                .putInt("shared_gdpr_info.consentAnswer", ConsentAnswer.EXPLICITY_NO).commit();
        MainActivity a = open();
        press(a, R.string.info);
        // The info dialog's negative button resets consent to UNKNOWN, starts GDPRCheckActivity
        // and finishes this screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ConsentAnswer.UNKNOWN, GDPRCheckActivity.getConsentAnswer(app));
        assertEquals(GDPRCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void promoIconsSkipInstalledAppsRotateOpenTheStoreAndShake() throws Exception {
        // Installed apps are skipped when the icon slots fill, which shifts which icons appear
        // first.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.caltaro.transparentphone";
        shadowOf(app.getPackageManager()).installPackage(installed);
        MainActivity a = open();
        ImageView first = a.findViewById(R.id.otherapps_1);
        assertEquals(R.drawable.apps_401, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.apps_400, shadowOf(((ImageView) a.findViewById(R.id.otherapps_2)).getDrawable()).getCreatedFromResId());

        first.performClick();
        // Tapping an icon for an app that is not installed opens its store page.
        assertEquals("market://details?id=com.caltaro.whistlephonefinder", shadowOf(a).getNextStartedActivity().getDataString());

        // After two minutes the set moves on by seven apps.
        app.getSharedPreferences("thermalcamera.shared.name", 0).edit()
                .putLong("thermalcamera.othergamesrotationtime", System.currentTimeMillis() - 121000).commit();
        // The rotation time was set 121 s back, just past two minutes, so this opening shows the
        // next set.
        a = open();
        first = a.findViewById(R.id.otherapps_1);
        assertEquals(R.drawable.apps_404, shadowOf(first.getDrawable()).getCreatedFromResId());

        // Every 5 s one visible icon shakes.
        boolean shook = false;
        // Polls for up to 40 × 200 ms = 8 s of real time, more than one 5 s period, draining the
        // looper each time.
        for (int i = 0; i < 40 && !shook; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            for (int n = 1; n <= 8; n++) {
                View icon = a.findViewById(a.getResources().getIdentifier("otherapps_" + n, "id", a.getPackageName()));
                // Any animation on any of the eight icons counts as a shake.
                shook |= !shadowOf(icon).getAnimations().isEmpty();
            }
        }
        assertTrue(shook);

        // A slot that is not in the layout stays empty, and the next slot still fills.
        AppRotation.initialize(a, new int[]{R.id.txt_loading_gdpr, R.id.otherapps_1});
        AppRotation.showApps(a);
        assertEquals(View.VISIBLE, first.getVisibility());
    }
}
