/*
 * Listens for wearable messages. On the /find_phone path, compared case-insensitively, it starts
 * ClapService with the stored settings, and any other path goes to the base class. The extras
 * mirror MainActivity.startClapService, except that no sensitivity is sent and CLAPHANDS_RUN_ONE
 * is set true.
 */
package com.caltaro.claphandsphonefinder;

import android.content.Intent;
import android.media.RingtoneManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equalsIgnoreCase("/find_phone")) {
            startFinder();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    /**
     * PreferenceStore.getInstance may create the singleton here, with this service as its Context,
     * when the activity has not yet run in this process.
     */
    private void startFinder() {
        PreferenceStore prefs = PreferenceStore.getInstance(this);
        Intent i = new Intent(this, ClapService.class);

        i.putExtra("CLAPHANDS_DETECT_WHEN_SCREEN_OFF", prefs.getBoolean("SHARED_TURN_CLAPHANDS_WHEN_SCREEN_OFF", false));
        i.putExtra("CLAPHANDS_PLAY_SOUND", prefs.getBoolean("SHARED_CLAPHANDS_PLAY_SOUND", true));
        i.putExtra("CLAPHANDS_TURN_ON_FLASHLIGHT", prefs.getBoolean("SHARED_CLAPHANDS_FLASHLIGHT", false));
        i.putExtra("CLAPHANDS_VIBRATE", prefs.getBoolean("SHARED_CLAPHANDS_VIBRATION", false));
        i.putExtra("CLAPHANDS_SOUND_URI", prefs.getString("SHARED_CLAPHANDS_PLAY_SOUND_URI", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        i.putExtra("CLAPHANDS_MAX_VOLUME", prefs.getBoolean("SHARED_CLAPHANDS_MAX_VOLUME", true));
        i.putExtra("CLAPHANDS_RUN_ONE", true);
        startService(i);
    }
}
