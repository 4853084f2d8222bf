package com.miledor.minerva.client.android.channel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miledor.minerva.client.android.data.MinervaDataManager;
import com.miledor.minerva.client.android.mainhandler.MinervaHandler;
import com.miledor.minerva.client.android.mainhandler.MinervaMsgQueue;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import standin.PushServer;

/**
 * Runs the push stand-in on 127.0.0.1 for each test, and sends the library to background and
 * releases its stored data after it, since its singletons outlive a Robolectric test.
 */
public abstract class PushTestBase {
    protected PushServer server;

    @Before
    public void startServer() throws Exception {
        server = new PushServer("127.0.0.1");
        server.start();
    }

    @After
    public void releaseClient() {
        try {
            MinervaMsgQueue queue = MinervaHandler.getInstance().getMessageQueue();
            queue.sendMessage(queue.createMessage(103, null));
            waitFor(() -> !ChannelClient.getInstance().isAlive() && !threadAlive("MinervaHandler"));
            MinervaDataManager.getInstance().release();
        } finally {
            server.stop();
        }
    }

    /** Whether a thread of that name runs, such as the library's MinervaHandler, which ends after 103 or 104. */
    protected static boolean threadAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
    }

    /** Whether the library's channel is set up (its 401 answered), as ChannelManager checks before sending. */
    protected static boolean channelReady() {
        return ChannelClient.getInstance().isConnected();
    }

    /** Runs the main looper, its clock going as the real one, until the condition holds (40 seconds at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
