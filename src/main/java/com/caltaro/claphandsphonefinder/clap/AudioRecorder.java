/*
 * Wraps an AudioRecord that captures mono 16-bit PCM at 44100 Hz from the microphone and hands out
 * fixed 2048-byte frames. readAudioBuffer returns null for frames whose mean amplitude is too low.
 * The constructor builds the recorder, and startRecording begins capture, either directly or
 * through run on this thread. Callers poll readAudioBuffer; stopRecording stops and releases the
 * recorder, after which it cannot be restarted. A single byte array is reused for every read, so
 * each returned array is overwritten by the next call.
 */
package com.caltaro.claphandsphonefinder.clap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.caltaro.claphandsphonefinder.Logger;

public class AudioRecorder extends Thread {

    private boolean recording;

    /**
     * If this legacy channel constant is rejected, the constructor falls back to CHANNEL_IN_MONO
     * and stores that here instead.
     */
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    /**
     * Bytes per read: with 16-bit samples that is 1024 samples, about 23 ms of audio at 44100 Hz.
     */
    private int bufferSize = 2048;

    private AudioRecord audioRecord;

    byte[] buffer;

    public AudioRecorder() {

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // If the recorder rejects the first channel constant with IllegalArgumentException, the
        // catch retries once with CHANNEL_IN_MONO and a minimum buffer size recomputed for that
        // setting; a failure there propagates to the caller.
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize);
        } catch (IllegalArgumentException ex) {
            this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize);
        }

        buffer = new byte[bufferSize];

        Logger.log("CLAP: recorder initialized...");
    }

    public AudioRecord getRecorder() {
        return audioRecord;
    }

    /**
     * Any failure is logged and swallowed, so recording stays false and later reads get no audio.
     */
    public void startRecording() {
        try {

            audioRecord.startRecording();

            recording = true;

            Logger.log("CLAP: recorder started...");

        } catch (Exception ex) {
            Logger.log("CLAP: error=" + ex.getMessage());

            ex.printStackTrace();
        }
    }

    public void stopRecording() {
        try {
            audioRecord.stop();
            recording = false;

            Logger.log("CLAP: recorder stoped...");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Release runs in finally, even when stop throws; after this the AudioRecord is
            // unusable, so a new AudioRecorder is needed to record again.
            audioRecord.release();
        }
    }

    public byte[] readAudioBuffer() {
        audioRecord.read(buffer, 0, bufferSize);

        int amplitudeSum = 0;
        for (int i = 0; i < bufferSize; i += 2) {
            // Rebuilds each signed little-endian sample: the low byte is masked to 0..255 and the
            // high byte keeps its sign when shifted. For example, bytes 0x10, 0xFF give 0xFF10,
            // which is -240, adding 240.
            amplitudeSum += Math.abs((short) (buffer[i] & 0xff | buffer[i + 1] << 8));
        }

        // Silence gate: 1024 samples all of magnitude 120 sum to 122880, and 122880 / 2048 / 2 =
        // 30, which just passes; anything quieter yields null.
        if (amplitudeSum / bufferSize / 2 < 30)
        {
            return null;
        }
        return buffer;
    }

    @Override
    public void run() {
        startRecording();
    }
}
