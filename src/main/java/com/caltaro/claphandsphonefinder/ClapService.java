/*
 * Runs as a foreground service that records audio, hands it to a clap detector and, when the
 * detector reports a clap, plays the chosen sound, vibrates and lights the torch for
 * ALERT_DURATION_MS before listening again. onStartCommand tears down any earlier session and
 * reads every option from the start intent's extras. It then either alerts at once in run-one
 * mode, or starts listening under a wake lock or a screen on/off receiver. The recorder field
 * doubles as the listening flag: startListening and the clap callback both check it, and
 * startAlert clears it before making noise. endAlertTask, posted on the main-thread handler, ends
 * each alert and then either stops the service or listens again.
 */
package com.caltaro.claphandsphonefinder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.caltaro.claphandsphonefinder.clap.AudioRecorder;
import com.caltaro.claphandsphonefinder.clap.ClapDetector;
import com.caltaro.claphandsphonefinder.clap.ClapListener;

import java.util.List;

/**
 * Listens for claps in the foreground and, on enough of them, rings, flashes and vibrates as the
 * start intent's options say. With CLAPHANDS_RUN_ONE it skips listening, alerts once and stops.
 */
public class ClapService extends Service implements ClapListener {
    /**
     * Length of one alert, 5000 ms: both the delay before endAlertTask runs and the length of the
     * one-shot vibration.
     */
    static final long ALERT_DURATION_MS = 5 * 1000;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "claphands";

    /**
     * Copied from the start intent's extras in onStartCommand and fixed until the next start.
     */
    boolean detectWhenScreenOff, playSound, turnOnFlashlight, vibrate, maxVolume, runOne;
    String soundUri;
    int sensitivity;

    /**
     * Non-null exactly while listening, so startListening never opens a second recorder and
     * onClapDetected drops claps that arrive when it is null.
     */
    AudioRecorder recorder;
    ClapDetector detector;
    /**
     * alerting is true between startAlert and endAlert, so a second endAlert does nothing;
     * screenOff is set only by the screen receiver and reset on each start.
     */
    boolean alerting, screenOff;
    Ringtone ringtone;
    Camera camera;
    /**
     * Ring volume saved before raising it to maximum; -1 means there is nothing to restore, so
     * endAlert writes the volume back at most once.
     */
    int savedVolume = -1;
    PowerManager.WakeLock wakeLock;
    BroadcastReceiver screenReceiver;
    /**
     * Created with the service on the main thread, so the clap callback and the alert timer both
     * run there, one after another.
     */
    Handler handler = new Handler();

    /**
     * Scheduled by startAlert and cancelled by endAlert's removeCallbacks, so a restart or destroy
     * before it fires prevents a late stopSelf or restart of listening.
     */
    private final Runnable endAlertTask = new Runnable() {
        @Override
        public void run() {
            endAlert();
            // The watch's single alert ends the service; otherwise listening goes on.
            if (runOne) {
                stopSelf();
            } else {
                // If the screen went off during the alert, startListening returns at once and the
                // screen-on broadcast restarts listening instead.
                startListening();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    /**
     * Reads the options with defaults of sound on, max volume on and sensitivity 2, everything
     * else off, then enters the foreground and branches on run-one mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start replaces whatever the last one set up.
        stopListening();
        releaseScreenWatch();
        endAlert();

        detectWhenScreenOff = intent.getBooleanExtra("CLAPHANDS_DETECT_WHEN_SCREEN_OFF", false);
        playSound = intent.getBooleanExtra("CLAPHANDS_PLAY_SOUND", true);
        turnOnFlashlight = intent.getBooleanExtra("CLAPHANDS_TURN_ON_FLASHLIGHT", false);
        vibrate = intent.getBooleanExtra("CLAPHANDS_VIBRATE", false);
        soundUri = intent.getStringExtra("CLAPHANDS_SOUND_URI");
        if (soundUri == null) {
            // A missing sound extra becomes the system default notification sound, so startAlert
            // always has a URI to parse.
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        }
        maxVolume = intent.getBooleanExtra("CLAPHANDS_MAX_VOLUME", true);
        sensitivity = intent.getIntExtra("CLAPHANDS_SENSITIVITY", 2);
        runOne = intent.getBooleanExtra("CLAPHANDS_RUN_ONE", false);
        Logger.log("Service started, runOne=" + runOne + " sensitivity=" + sensitivity);
        // Reset because releaseScreenWatch dropped the receiver that would report the screen
        // coming back on; a stale true would block startListening for the whole session.
        screenOff = false;

        // Done before branching so that both the run-one alert and listening run under the ongoing
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification());

        // Run-one mode neither records nor watches the screen; endAlertTask calls stopSelf when
        // the alert ends.
        if (runOne) {
            startAlert();
            return START_NOT_STICKY;
        }

        // Exactly one guard is set up: a partial wake lock keeps the CPU running so detection
        // continues with the screen off, or else a receiver pauses listening on screen off and
        // resumes it on screen on.
        if (detectWhenScreenOff) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ClapHands:detect");
            wakeLock.acquire();
        } else {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter admits only the two actions, so anything other than SCREEN_OFF
                    // means the screen came on.
                    screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
                    if (screenOff) {
                        stopListening();
                    } else if (!alerting) {
                        startListening();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, filter);
        }
        // stopListening above cleared the recorder and screenOff was reset, so this always opens a
        // new recorder.
        startListening();
        // The system does not recreate the service after killing its process; only a new start
        // brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing notification whose tap opens MainActivity with the turnOff.clap extra;
     * the activity tests show that opening stops this service.
     */
    private Notification buildNotification() {
        Intent turnOff = new Intent(this, MainActivity.class);
        turnOff.putExtra("turnOff.clap", true);
        turnOff.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23 (M); FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing pending intent with request code 0.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, turnOff, piFlags);

        Notification.Builder builder;
        // Channels exist from API 26 (O); creating an existing channel id again does not add a
        // second channel, so doing it on each start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW keeps the persistent notification silent.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_msg))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * Duplicate calls from the receiver, endAlertTask and onStartCommand all pass this guard, so
     * only one recorder is ever open.
     */
    private void startListening() {
        if (recorder != null || screenOff) {
            return;
        }
        recorder = new AudioRecorder();
        recorder.startRecording();
        // Sensitivity 1 to 4 from the settings bar: the higher it is, the fewer clap frames it
        // takes.
        detector = new ClapDetector(recorder, 5 - sensitivity);
        detector.setListener(this);
        detector.start();
    }

    /**
     * Stops the detector before the recorder it reads from and nulls both, which marks the service
     * as not listening; a second call does nothing.
     */
    private void stopListening() {
        if (detector != null) {
            detector.stopDetecting();
            detector = null;
        }
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
    }

    /**
     * Runs on the detector's worker thread, so the alert is handed to the main thread.
     */
    @Override
    public void onClapDetected() {
        // Posting to the main thread also puts the alert in order with endAlertTask and the screen
        // receiver, which run on the same thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listening stops while an alert runs, so a late clap finds no recorder.
                if (recorder != null) {
                    startAlert();
                }
            }
        });
    }

    /**
     * Works whether or not listening was on: in run-one mode stopListening finds nothing to stop.
     * Each output runs only if its option is on, but the end is always scheduled.
     */
    private void startAlert() {
        Logger.log("Alert started");
        // Listening pauses, so the alert's own sound is not taken for claps.
        stopListening();
        alerting = true;

        if (playSound) {
            if (maxVolume) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Saved only when raising the volume, so endAlert restores it only then; for
                // example, a ring volume of 2 goes to the stream maximum and back to 2 afterwards.
                savedVolume = am.getStreamVolume(AudioManager.STREAM_RING);
                am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            }
            // getRingtone returns null for a URI it cannot resolve, and the alert then goes on
            // without sound.
            ringtone = RingtoneManager.getRingtone(this, Uri.parse(soundUri));
            if (ringtone != null) {
                // Looping needs API 28 (P); on older versions the sound plays once and may end
                // before the alert does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }
        }

        if (vibrate) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // VibrationEffect exists from API 26; older versions use the millisecond overload
                // for the same 5 s.
                v.vibrate(VibrationEffect.createOneShot(ALERT_DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ALERT_DURATION_MS);
            }
        }

        if (turnOnFlashlight) {
            // A failure to open or set up the camera, for example because another app holds it, is
            // logged and the camera released, so the alert continues without light and endAlert
            // finds camera null.
            try {
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
            } catch (Exception e) {
                Logger.log("Flashlight failed: " + e.getMessage());
                releaseCamera();
            }
        }

        // The only timer that ends the alert; endAlert cancels it when the alert is ended early.
        handler.postDelayed(endAlertTask, ALERT_DURATION_MS);
    }

    /**
     * Always cancels the pending timer, then returns unless an alert is running, so onStartCommand
     * and onDestroy can call it at any time. Otherwise it undoes each output in turn, switching
     * the torch off before releasing the camera.
     */
    private void endAlert() {
        handler.removeCallbacks(endAlertTask);
        if (!alerting) {
            return;
        }
        Logger.log("Alert ended");
        alerting = false;
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (savedVolume >= 0) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
            savedVolume = -1;
        }
        // The option cannot change during an alert except by a new start, and a new start calls
        // endAlert before it reads the options again.
        if (vibrate) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        }
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            releaseCamera();
        }
    }

    /**
     * Shared by the flashlight failure path and endAlert; the null check makes a second call do
     * nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Drops whichever screen guard onStartCommand set up; each field is nulled so that a later
     * call, such as from onDestroy after a restart, does not unregister or release twice.
     */
    private void releaseScreenWatch() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Tears down in the same order as a restart, then removes the notification before the base
     * call.
     */
    @Override
    public void onDestroy() {
        Logger.log("Service stopped");
        stopListening();
        endAlert();
        releaseScreenWatch();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Opens the camera to see whether it has a flash, that is a supported flash mode other than
     * off, and releases it again.
     */
    public static boolean isFlashlightAvailable() {
        Camera camera = null;
        try {
            camera = Camera.open();
            // Camera.open returns null on a device without a back-facing camera, which counts as
            // no flash.
            if (camera == null) {
                return false;
            }
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            if (modes != null) {
                for (String mode : modes) {
                    // A list holding only off, as in the activity tests, means no flash; any other
                    // mode such as torch counts.
                    if (!Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Logger.log("No camera: " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, the early returns included, so the camera can be opened again
            // later.
            if (camera != null) {
                camera.release();
            }
        }
    }
}
