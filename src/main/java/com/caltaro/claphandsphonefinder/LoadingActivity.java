/*
 * Forwards straight to MainActivity and finishes, so it never stays on the back stack.
 */
package com.caltaro.claphandsphonefinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reached at the end of every consent path. Opens the settings screen and finishes.
 */
public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
