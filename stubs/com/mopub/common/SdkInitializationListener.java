// Stand-in for the MoPub ad SDK's initialization callback, which no package registry serves.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
