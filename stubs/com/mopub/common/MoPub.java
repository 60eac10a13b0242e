// Stand-in for the MoPub ad SDK, which no package registry serves. It only initializes, with no ad
// server behind it, and answers the consent questions that the app asks.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean sdkInitialized;
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Marks the SDK initialized and, as an SDK that initializes in the background does, calls the
     * listener back on the main thread after this call has returned.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        // Context and configuration go unused here, whereas the real SDK reads its ad unit and
        // settings from the configuration.
        sdkInitialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
