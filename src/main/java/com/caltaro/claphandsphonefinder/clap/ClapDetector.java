/*
 * Runs microphone frames from an AudioRecorder through the musicg ClapApi on a worker thread and
 * keeps a sliding window of the last seven per-frame results. When at least clapThreshold of those
 * frames are claps, the window is cleared and the listener is notified. Silent frames, which
 * arrive as null, slide a false into the window so old claps age out. The constructor reads the
 * encoding and sample rate from the recorder's AudioRecord. start launches the worker, and
 * stopDetecting makes the loop exit at its next check.
 */
package com.caltaro.claphandsphonefinder.clap;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.caltaro.claphandsphonefinder.Logger;
import com.musicg.api.ClapApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

public class ClapDetector extends Thread {

    private AudioRecorder recorder;

    private ClapListener listener;

    /**
     * Count of true entries in recentWindow, adjusted on every slide so it always matches the
     * window contents.
     */
    private int clapCount;

    /**
     * Oldest result first; after resetWindow it always holds exactly windowSize entries.
     */
    private LinkedList<Boolean> recentWindow = new LinkedList<Boolean>();

    private ClapApi clapEngine; //library
    private WaveHeader waveHeader;

    /**
     * With the recorder's 2048-byte frames at 44100 Hz, seven frames span roughly 160 ms of audio.
     */
    private int windowSize = 7;

    private int clapThreshold = 3;

    /**
     * Volatile so that the null written by stopDetecting on another thread is seen by the loop in
     * run.
     */
    private volatile Thread workerThread;

    public ClapDetector(AudioRecorder recorder, int threshold) {
        this.recorder = recorder;
        this.clapThreshold = threshold;

        // Remains 0 for any encoding other than 8-bit or 16-bit PCM.
        int bitDepth = 0;
        AudioRecord audioRecord  = this.recorder.getRecorder();

        if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
            bitDepth = 16;
        } else if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
            bitDepth = 8;
        }

        waveHeader = new WaveHeader();

        waveHeader.setChannels(1); //channels - mono
        waveHeader.setBitsPerSample(bitDepth); //8 or 16 PCM
        waveHeader.setSampleRate(audioRecord.getSampleRate()); //sample rate

        // The header passed to ClapApi must describe the same format the recorder produces, since
        // ClapApi interprets the raw frame bytes with it.
        clapEngine = new ClapApi(waveHeader);

        Logger.log("Clap: detector initialized...");
    }

    /**
     * Pre-filling with false keeps getFirst and removeFirst in run from ever hitting an empty
     * list.
     */
    private void resetWindow() {
        clapCount = 0;
        recentWindow.clear();
        for (int i = 0; i < windowSize; i++) {
            recentWindow.add(false);
        }
    }

    @Override
    public void start() {
        // Runs this object's run on a fresh Thread instead of starting this Thread itself.
        // workerThread marks the live worker, so calling start again makes the older loop exit at
        // its next check.
        workerThread = new Thread(this);
        workerThread.start();
    }

    public void stopDetecting() {
        // Only ends the loop once the current, possibly blocking, read returns; the recorder
        // itself is left running.
        workerThread = null;
    }

    @Override
    public void run(){
        try {
            resetWindow();

            boolean currentFrameClap;

            Thread myThread = Thread.currentThread();

            while (workerThread == myThread) {
                byte[] buffer = recorder.readAudioBuffer();

                if (buffer != null) {
                    Logger.log("CLAP: *Clap:");
                    //check signal with clap algorithm
                    currentFrameClap = clapEngine.isClap(buffer);
                    //adjust sliding window
                    if (recentWindow.getFirst()) {
                        clapCount--;
                    }
                    // Together with the decrement above and the increment below, this slides the
                    // window by one. Example with threshold 3: F,F,T,F,T,F,F plus a new clap drops
                    // an F and reaches a count of 3.
                    recentWindow.removeFirst();
                    recentWindow.add(currentFrameClap);
                    if (currentFrameClap) {
                        clapCount++;
                    }
                    Logger.log("CLAP: num:" + clapCount);

                    //check if clap happened in window
                    if (clapCount >= clapThreshold) {
                        //reset so we don't retrigger on in window
                        resetWindow();
                        // The listener runs synchronously on the worker thread, so no frames are
                        // read until it returns.
                        notifyClapDetected();
                    }
                } else {
                    // Silent frames still advance the window, so claps separated by quiet
                    // stretches longer than the window don't add up.
                    if (recentWindow.getFirst()) {
                        clapCount--;
                    }
                    recentWindow.removeFirst();
                    recentWindow.add(false);
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop and the worker thread; detection stops without telling
            // the listener.
            ex.printStackTrace();
        }
    }

    private void notifyClapDetected(){
        Logger.log("CLAP: clap detected...");
        // With no listener set, detections are only logged.
        if (listener != null) {

            listener.onClapDetected();
        }
    }

    public void setListener(ClapListener listener) {
        this.listener = listener;
    }

}
