/*
 * Checks that the process lifecycle drives the push channel. After registering a device and seeing
 * it connected, the test runs androidx.startup so ProcessLifecycleOwner follows activities, then
 * starts, backgrounds and restarts MainActivity. It counts the server's channel setups, expects
 * backgrounding to close the connection, stop the channel client and end two named threads, and
 * expects the stored registration to survive.
 */
package com.miledor.minerva.client.android;

import static org.junit.Assert.assertEquals;

import androidx.startup.InitializationProvider;

import com.miledor.minerva.client.android.channel.ChannelClient;
import com.miledor.minerva.client.android.channel.PushTestBase;
import com.miledor.minerva.client.android.data.MinervaDataManager;

import java.util.concurrent.TimeUnit;

import kr.or.ralvifen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.PushServer;

/**
 * The process lifecycle as the app drives it (alone in its class: androidx.startup initialises
 * ProcessLifecycleOwner once a process).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleListenerTest extends PushTestBase {

    @Test
    public void firstActivityStartOpensChannelAndBackgroundReleasesChannelAndThreads() {
        MinervaManager mm = MinervaManager.getInstance();
        mm.registerDevice("127.0.0.1", "svc-1", "kim");
        waitFor(() -> server.devices.size() == 1);
        String regId = server.devices.keySet().iterator().next();
        PushServer.Device device = server.devices.get(regId);
        waitFor(() -> server.isConnected(regId));

        // The authority is the app id followed by .androidx-startup; this provider runs the
        // initializers that let ProcessLifecycleOwner track activities.
        Robolectric.setupContentProvider(InitializationProvider.class, "kr.or.ralvifen.androidx-startup");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup 2: the first came with registration, the second with the app reaching the
        // foreground.
        waitFor(() -> device.channelSetups == 2 && server.isConnected(regId));

        activity.pause().stop();
        // ProcessLifecycleOwner posts its stop event after a delay, so the main looper is advanced
        // one second for it to fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> !server.isConnected(regId) && !ChannelClient.getInstance().isAlive() && !threadAlive("MinervaHandler") && !threadAlive("ReqHandler"));

        activity.start();
        waitFor(() -> device.channelSetups == 3 && server.isConnected(regId));
        // Backgrounding released the channel but kept the stored regId, which the restart reuses.
        assertEquals(regId, MinervaDataManager.getInstance().getDeviceRegId());

        activity.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
