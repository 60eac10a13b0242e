/*
 * Settings screen that starts and stops ClapService. Each checkbox and the sensitivity slider
 * writes straight to the shared PreferenceStore. The Start button copies those stored values into
 * a ClapService intent and closes the activity; on Android 6.0+ it first passes a microphone
 * permission check. A launch intent carrying a true turnOff.clap extra instead stops the service
 * and may queue a rating dialog for the next onResume. Numbered managed dialogs cover the info
 * text, rating, permission refusals and a consent reset, while a background thread periodically
 * animates one of the otherAppButtonIds views.
 */
package com.caltaro.claphandsphonefinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.caltaro.claphandsphonefinder.promo.AppLauncher;
import com.caltaro.claphandsphonefinder.promo.AppRotation;
import com.caltaro.claphandsphonefinder.gdpr.GDPRCheckActivity;

import java.util.Random;

public class MainActivity extends Activity {
    AppLauncher storeLauncher;
    PreferenceStore prefs;
    CheckBox flashlightCheckBox;
    boolean turnOffRequested;
    ShakeThread shakeThread;
    Messenger messenger = null;
    /**
     * resumed is true between onResume and onPause and gates the shake animation; ratePending is
     * set by handleIntent and consumed once by the next onResume.
     */
    boolean resumed = false, ratePending = false;
    /**
     * Volatile because ShakeThread reads it on its own thread while onDestroy clears it on the
     * main thread; clearing it ends the thread's loop.
     */
    private volatile boolean shaking = true;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted by
     * ShakeThread run on the UI thread, where touching views is allowed.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceStore.getInstance(this);
        storeLauncher = AppLauncher.getInstance(this);

        // Handled only here in onCreate; a turn-off launch stops the service and may set
        // ratePending, which the following onResume then consumes.
        handleIntent(getIntent());

        CheckBox cb = findViewById(R.id.checkbox_run_when_screen_off);
        // Each checkbox below reads its key with the same default that startClapService uses and
        // writes back on every toggle, so the stored value is exactly what the next start sends.
        cb.setChecked(prefs.getBoolean("SHARED_TURN_CLAPHANDS_WHEN_SCREEN_OFF", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean("SHARED_TURN_CLAPHANDS_WHEN_SCREEN_OFF", isChecked);
            }
        });

        cb = findViewById(R.id.checkbox_whistle_detected_sound);
        cb.setChecked(prefs.getBoolean("SHARED_CLAPHANDS_PLAY_SOUND", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean("SHARED_CLAPHANDS_PLAY_SOUND", isChecked);
            }
        });

        // Once an availability check has run, its cached result decides visibility. Otherwise
        // Android 6.0+ shows the option and leaves the real check to enableFlashlight, while older
        // versions check now and cache the answer.
        boolean flashlightAvailable = false;
        if (prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT_CHECKED", false)) {
            flashlightAvailable = prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT_AVAILABLE", false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flashlightAvailable = true;
            } else {
                flashlightAvailable = checkFlashlightAvailable();
            }
        }

        flashlightCheckBox = findViewById(R.id.checkbox_whistle_detected_flashlight);
        flashlightCheckBox.setChecked(prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT", false));
        flashlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On 6.0+ ticking goes through the camera permission flow, and true is stored only
                // by enableFlashlight. The box stays ticked meanwhile and is unticked if the user
                // cancels dialog 4.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isChecked) {
                        checkCameraPermission();
                    } else {
                        // Turning the flashlight off needs no permission, so false is stored at
                        // once.
                        prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT", isChecked);
                    }
                } else {
                    prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT", isChecked);
                }
            }
        });
        if (!flashlightAvailable) {
            flashlightCheckBox.setVisibility(View.GONE);
        }

        cb = findViewById(R.id.checkbox_whistle_detected_vibration);
        cb.setChecked(prefs.getBoolean("SHARED_CLAPHANDS_VIBRATION", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean("SHARED_CLAPHANDS_VIBRATION", isChecked);
            }
        });


        cb = findViewById(R.id.checkbox_max_sound);
        cb.setChecked(prefs.getBoolean("SHARED_CLAPHANDS_MAX_VOLUME", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean("SHARED_CLAPHANDS_MAX_VOLUME", isChecked);
            }
        });

        // AppRotation receives the same button ids that ShakeThread later animates.
        AppRotation.initialize(this, otherAppButtonIds);

        // The flag is cleared before the dialog is shown, so the info dialog 1 appears only on the
        // first launch.
        if (prefs.getBoolean("SHARED_CLAPHANDS_FIRST_DIALOG", true)) {
            prefs.putBoolean("SHARED_CLAPHANDS_FIRST_DIALOG", false);
            showDialog(1);
        }


        SeekBar sb = findViewById(R.id.seekBar);
        // The slider is zero-based while the stored sensitivity starts at 1. The default 2 puts
        // the thumb at progress 1, and progress 0 stores 1.
        sb.setProgress(prefs.getInt("SHARED_CLAPHANDS_SENSITIVITY", 2) - 1);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The listener is attached after setProgress, so the initial placement writes
                // nothing; each later step is committed immediately, not only on release.
                prefs.putInt("SHARED_CLAPHANDS_SENSITIVITY", progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * Asks ClapService once and caches both the answer and a checked flag, so later onCreate calls
     * and enableFlashlight skip the query.
     */
    private boolean checkFlashlightAvailable() {
        boolean result = ClapService.isFlashlightAvailable();
        prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT_AVAILABLE", result);

        prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT_CHECKED", true);
        return result;
    }


    /**
     * showDialog(id) calls this the first time an id is shown and reuses the built dialog
     * afterwards. Ids: 1 info, 2 rating, 3 microphone refused, 4 camera refused, 5 info with
     * consent reset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 1:
                builder.setMessage(R.string.info_msg)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setPositiveButton("OK", null);
            dialog = builder.create();
            break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View v = inflater.inflate(R.layout.rate_layout, null);

                builder.setTitle(R.string.rate_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(v);


                builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked as rated before the store opens, so handleIntent never queues the
                        // rating dialog again.
                        prefs.putBoolean("SHARED_RATE", true);
                        storeLauncher.openStore(MainActivity.this, AppRotation.getPrimaryPackage(406), AppRotation.getAlternatePackage(406));
                    }
                });
                builder.setNegativeButton(R.string.later, null);

                dialog = builder.create();
                break;
            case 3:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg);

                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying re-enters the request; a grant then starts the service through
                        // onRequestPermissionsResult.
                        checkMicPermission();
                    }
                });
                builder.setNegativeButton(R.string.permission_cancel, null);

                dialog = builder.create();
                break;

            case 4:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg_camera);

                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkCameraPermission();
                    }
                });
                builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unticking fires the checkbox listener, which stores false for the
                        // flashlight setting.
                        flashlightCheckBox.setChecked(false);
                    }
                });

                dialog = builder.create();
                break;
            case 5:
                builder.setMessage(R.string.info_msg)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setPositiveButton("OK", null)
                        .setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the stored consent answer, then restarts the app from its
                                // launch intent with CLEAR_TOP, closing this screen before the
                                // relaunch.
                                GDPRCheckActivity.resetConsentAnswer(MainActivity.this);
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                finish();
                                startActivity(i);
                            }
                        });

                dialog = builder.create();
                break;
            default:
            dialog = null;
            break;
        }
        return dialog;
    }

    public void onClickInfo(View v) {
        // Dialog 5, with its consent button, is offered only when readGdprStatus returns true;
        // otherwise the plain info dialog 1 is shown.
        if (GDPRCheckActivity.readGdprStatus(this)) {
            showDialog(5);
        } else {
            showDialog(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        AppRotation.showApps(this);

        // Consumes the flag set by handleIntent exactly once and records the time, so the 2-minute
        // throttle in handleIntent counts from this prompt.
        if (ratePending) {
            ratePending = false;
            prefs.putLong("SHARED_RATE_LAST_TIME", System.currentTimeMillis());
            showDialog(2);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // One ShakeThread per activity instance: it is created on the first resume and keeps
            // running through pauses, since only onDestroy stops it.
            if (shakeThread == null) {
                shakeThread = new ShakeThread();
                shaking = true;
                shakeThread.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    public void onClickRate(View v) {
        showDialog(2);
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The flag is cleared before interrupting, so the InterruptedException that wakes the
            // thread from sleep is followed by a loop check that exits.
            shaking = false;
            if (shakeThread != null) {
                shakeThread.interrupt();
                shakeThread = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void onClickSelectSound(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Request code 5 links the picker result to onActivityResult; it is unrelated to dialog id
        // 5.
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the stored sound unchanged.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 5) {
                // A null picked URI, as with the silent choice, is replaced by the default
                // notification sound URI, so a URI string is stored in both branches.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    Logger.log("Saving soud id= " + uri.toString());
                    prefs.putString("SHARED_CLAPHANDS_PLAY_SOUND_URI", uri.toString());
                } else {
                    prefs.putString("SHARED_CLAPHANDS_PLAY_SOUND_URI", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                    Logger.log("Saving soud default id= " + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                }
            }
        }
    }


    public void onClickStart(View v) {
        // Below Android 6.0 permissions are granted at install time, so the service starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkMicPermission();
        } else {
            startClapService();
        }
    }

    /**
     * Starts the service at once if RECORD_AUDIO is already held; otherwise the answer arrives in
     * onRequestPermissionsResult under request code 1024.
     */
    private void checkMicPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startClapService();
            return;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                1024);
    }

    /**
     * Same pattern for CAMERA: granted leads straight to enableFlashlight, otherwise the result
     * comes back under request code 1025.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            enableFlashlight();
            return;
        }

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                1025);
    }

    /**
     * Reached only with CAMERA granted. If the availability check has already run, true is stored.
     * Otherwise checkFlashlightAvailable runs, and a false result hides the checkbox, shows a
     * toast and stores false.
     */
    private void enableFlashlight() {
        boolean flashLightStatus = false;
        if (prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT_CHECKED", false) || checkFlashlightAvailable()) {
            flashLightStatus = true;
        } else {
            flashlightCheckBox.setVisibility(View.GONE);
            Toast.makeText(this, R.string.no_backlight, Toast.LENGTH_SHORT).show();
        }
        prefs.putBoolean("SHARED_CLAPHANDS_FLASHLIGHT", flashLightStatus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1024: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // refusal and shows the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startClapService();
                } else {
                    showDialog(3);
                }
                return;
            }
            case 1025: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableFlashlight();
                } else {
                    showDialog(4);
                }
                return;
            }
        }
    }

    /**
     * Only a true turnOff.clap extra acts. The extra is removed so the same intent does not
     * trigger again, the service is stopped, and the rating dialog is queued if the user has not
     * rated and more than 120000 ms (2 × 60 × 1000) have passed since the last prompt. With the
     * default time of 0, the first turn-off always qualifies.
     */
    private void handleIntent(Intent intent) {
        turnOffRequested = false;
        Bundle b = intent.getExtras();
        if (b != null) {
            // Bundle.getBoolean returns false when the key is absent.
            turnOffRequested = b.getBoolean("turnOff.clap");
            if (turnOffRequested) {
                intent.removeExtra("turnOff.clap");
                stopClapService();

                if (!prefs.getBoolean("SHARED_RATE", false) && (System.currentTimeMillis() - prefs.getLong("SHARED_RATE_LAST_TIME", 0) > 2 * 60 * 1000)) {
                    ratePending = true;
                }
            }
        }
    }

    /**
     * Snapshots every setting into extras when the service starts, so later preference changes do
     * not reach a running service through this intent. The activity then finishes.
     */
    private void startClapService() {
        Logger.log("Starting service from main menu");
        Intent i = new Intent(this, ClapService.class);

        i.putExtra("CLAPHANDS_DETECT_WHEN_SCREEN_OFF", prefs.getBoolean("SHARED_TURN_CLAPHANDS_WHEN_SCREEN_OFF", false));
        i.putExtra("CLAPHANDS_PLAY_SOUND", prefs.getBoolean("SHARED_CLAPHANDS_PLAY_SOUND", true));
        i.putExtra("CLAPHANDS_TURN_ON_FLASHLIGHT", prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT", false));
        i.putExtra("CLAPHANDS_VIBRATE", prefs.getBoolean("SHARED_CLAPHANDS_VIBRATION", false));
        i.putExtra("CLAPHANDS_SOUND_URI", prefs.getString("SHARED_CLAPHANDS_PLAY_SOUND_URI", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        i.putExtra("CLAPHANDS_MAX_VOLUME", prefs.getBoolean("SHARED_CLAPHANDS_MAX_VOLUME", true));
        i.putExtra("CLAPHANDS_SENSITIVITY", prefs.getInt("SHARED_CLAPHANDS_SENSITIVITY", 2));
        startService(i);
        finish();
    }

    private void stopClapService() {
        Logger.log("Stoping service from main menu");
        Intent i = new Intent(this, ClapService.class);
        stopService(i);
    }


    /**
     * Wakes every 5 seconds until shaking is cleared and does no UI work itself. It posts to
     * handler so the animation runs on the main thread, and only while resumed is true.
     * Exceptions, including the interrupt from onDestroy, are swallowed, and the loop then
     * re-checks shaking.
     */
    public class ShakeThread extends Thread {
        @Override
        public void run() {
            while (shaking) {
                try {
                    sleep(5 * 1000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed) {
                                Random r = new Random();
                                // Picks one of the eight ids uniformly; if that view is absent or
                                // not visible, this tick does nothing and no other button is
                                // tried.
                                int btIndex = r.nextInt(otherAppButtonIds.length);
                                View bt = findViewById(otherAppButtonIds[btIndex]);
                                if (bt != null && bt.getVisibility() == View.VISIBLE) {
                                    bt.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.earthquake));
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Shared by AppRotation.initialize and ShakeThread; its length bounds the random index.
     */
    private static final int[] otherAppButtonIds = new int[]{R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4, R.id.otherapps_5, R.id.otherapps_6, R.id.otherapps_7, R.id.otherapps_8};

}
