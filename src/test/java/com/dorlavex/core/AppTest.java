package com.dorlavex.core;

import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import nextbusfeed.FeedServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the feed replacement runs on loopback and the app reaches it through the
 * JVM's proxy settings, as it would reach the real feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static FeedServer feed;

    @BeforeClass
    public static void startFeed() throws Exception {
        if (feed == null) {
            feed = new FeedServer(new File(System.getProperty("transit.db")), 0);
            feed.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(feed.getPort()));
        }
    }

    /**
     * Robolectric keeps static singletons from test to test, where a device starts each process
     * without them: LocalBroadcastManager would keep the first test's Application.
     */
    @Before
    public void freshLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
