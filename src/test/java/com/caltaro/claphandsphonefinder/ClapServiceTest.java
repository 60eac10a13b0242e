/*
 * Drives ClapService under Robolectric with a scripted microphone. feed installs a
 * ShadowAudioRecord source that writes synthetic 16-bit samples and counts reads, and start builds
 * the service with every alert option on. await pumps the main looper while the detector's thread
 * runs in real time. The tests cover claps that trigger and end an alert, tone and silence that
 * trigger nothing, run-once without reads, screen events with and without a wake lock, and
 * teardown. tearDown destroys the last started service and clears the audio source so nothing
 * carries into the next test.
 */
package com.caltaro.claphandsphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClapServiceTest {
    /**
     * Media info registered for this URI in setUp lets the ringtone's MediaPlayer prepare, with
     * 60000 ms duration and no preparation delay.
     */
    static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");
    Application app;
    AudioManager audio;
    Vibrator vibrator;
    MediaPlayer player;
    ClapService service;
    /**
     * Incremented on the reading thread, hence atomic; tests use it to know the detector has seen
     * enough frames.
     */
    final AtomicInteger reads = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Captures the MediaPlayer the ringtone creates, so the alert test can ask whether it
        // plays.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @After
    public void tearDown() {
        // Each test leaves a started service here; onDestroy ends any alert and releases the
        // recorder, receiver and wake lock.
        service.onDestroy();
        ShadowAudioRecord.clearSource();
    }

    /** Feeds the microphone 1024-sample frames in about real time: claps, a steady tone or silence. */
    void feed(String kind) {
        // Fixed seed, so the clap noise and therefore the detection outcome are the same on every
        // run.
        Random random = new Random(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                // Writes little-endian 16-bit samples, low byte first; a request of size bytes
                // gets size/2 samples, and an odd trailing byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    double s = 0;
                    if (kind.equals("clap")) {
                        // Gaussian noise whose scale falls from 8000 to 8000·exp(-3), about 400,
                        // across the buffer: a loud start that dies away. Halfway through, the
                        // scale is 8000·exp(-1.5), about 1785.
                        s = random.nextGaussian() * 8000 * Math.exp(-3.0 * i / size);
                    } else if (kind.equals("tone")) {
                        // A 440 Hz sine at 44100 Hz with amplitude 8000; t carries over between
                        // reads, so the wave has no jumps at buffer edges.
                        s = 8000 * Math.sin(2 * Math.PI * 440 * t++ / 44100.0);
                    }
                    // Clamps to the short range before the cast, so Gaussian outliers saturate
                    // instead of wrapping to the other sign; silence leaves s at 0.
                    short v = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    // A 1024-sample frame at 44100 Hz lasts about 23 ms, so sleeping 20 ms per
                    // read keeps the detector near real time.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the whole request as filled.
                return size;
            }
        });
    }

    /** Starts the service as MainActivity (or, run once, the watch) does, with every alert option on. */
    ClapService start(boolean runOne) {
        return start(runOne, false);
    }

    /**
     * Robolectric calls onCreate and then onStartCommand with flags 0 and startId 1.
     */
    ClapService start(boolean runOne, boolean detectWhenScreenOff) {
        Intent i = new Intent(app, ClapService.class);
        i.putExtra("CLAPHANDS_DETECT_WHEN_SCREEN_OFF", detectWhenScreenOff);
        i.putExtra("CLAPHANDS_PLAY_SOUND", true);
        i.putExtra("CLAPHANDS_SOUND_URI", SOUND.toString());
        i.putExtra("CLAPHANDS_MAX_VOLUME", true);
        i.putExtra("CLAPHANDS_VIBRATE", true);
        i.putExtra("CLAPHANDS_TURN_ON_FLASHLIGHT", true);
        i.putExtra("CLAPHANDS_SENSITIVITY", 2);
        i.putExtra("CLAPHANDS_RUN_ONE", runOne);
        service = Robolectric.buildService(ClapService.class, i).create().startCommand(0, 1).get();
        return service;
    }

    /** Runs the main looper until the condition holds, for at most a few seconds. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Uses a wall-clock timeout because the detector runs on a real thread; each pass drains
        // the main looper so posted onClapDetected runnables run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void clapsSetOffTheAlertAndListeningResumesAfterIt() throws Exception {
        // A ring volume of 2 that the alert must raise to maximum and later restore.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        feed("clap");
        start(false);

        // Vibration is the first sign the alert ran; the detector gets up to 5 s to report.
        assertTrue(await(() -> vibrator != null && shadowOf(vibrator).isVibrating(), 5000));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(player.isPlaying());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, service.camera.getParameters().getFlashMode());
        assertNull("listening pauses during the alert", service.recorder);

        // Advancing the looper clock by the alert length fires endAlertTask, which ends the alert
        // and, since runOne is false, listens again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClapService.ALERT_DURATION_MS));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(service.camera);
        assertNotNull("listening resumes", service.recorder);
    }

    @Test
    public void toneAndSilenceSetOffNothing() throws Exception {
        for (String kind : new String[]{"tone", "silence"}) {
            reads.set(0);
            feed(kind);
            start(false);
            // More than 30 reads, at least 0.6 s at 20 ms each, give the detector a fair chance to
            // fire wrongly.
            assertTrue(await(() -> reads.get() > 30, 5000));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(kind, service.alerting);
            // Destroyed inside the loop because tearDown only destroys the last service.
            service.onDestroy();
        }
    }

    @Test
    public void runOnceAlertsWithoutRecordingThenStops() throws Exception {
        feed("clap");
        start(true);
        // In run-once mode the alert starts inside onStartCommand, before any looper work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(service.recorder);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClapService.ALERT_DURATION_MS));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Zero reads shows no audio was ever read.
        assertEquals(0, reads.get());
    }

    @Test
    public void screenOffPausesListeningUnlessAWakeLockKeepsIt() {
        start(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.recorder);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.recorder);
        service.onDestroy();

        // Second start with detectWhenScreenOff on: no receiver is registered, so SCREEN_OFF
        // leaves the recorder in place.
        start(false, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.recorder);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.onDestroy();
        // onDestroy releases the wake lock through releaseScreenWatch.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stoppingReleasesTheRecorder() throws Exception {
        feed("silence");
        start(false);
        // Kept in a local because onDestroy nulls service.recorder.
        AudioRecord record = service.recorder.getRecorder();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());

        service.onDestroy();
        // The uninitialized state after destroy shows the AudioRecord was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
