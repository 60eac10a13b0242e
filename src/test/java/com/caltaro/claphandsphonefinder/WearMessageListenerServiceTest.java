/*
 * Checks, under Robolectric, that the watch message listener starts ClapService for a single run
 * when a find-phone message arrives, and starts nothing for other paths. A hand-built MessageEvent
 * is fed straight into onMessageReceived. The application shadow records which services were
 * started.
 */
package com.caltaro.claphandsphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

    /**
     * Only the path varies between calls. The request id, empty payload and source node are fixed
     * values that the assertions never look at.
     */
    static MessageEvent message(final String path) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    @Test
    public void findPhoneInAnyCaseStartsTheAlertOnceAndOtherPathsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();

        // The unrelated path must leave the started-service queue empty. This also means the next
        // read can only see a service started by the find-phone message.
        service.onMessageReceived(message("/other"));
        assertNull(shadowOf(app).getNextStartedService());

        service.onMessageReceived(message("/Find_Phone"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClapService.class.getName(), started.getComponent().getClassName());
        // The default of false makes a missing extra fail the test, not just a false one.
        assertTrue(started.getBooleanExtra("CLAPHANDS_RUN_ONE", false));
    }
}
