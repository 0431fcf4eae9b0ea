package ai.meldarix.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.internal.general.LibrarySafeExecutorMeldarix;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Plays the host: opens the product page, waits for its two scans, taps "Add to cart" and prints the reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void tapAddToCart() throws Exception {
        // start found the config already run and queued startWithConfig; this countdown runs after
        // it.
        CountDownLatch started = new CountDownLatch(1);
        LibrarySafeExecutorMeldarix.execute(started::countDown);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // Two screen views, one from super.onCreate and one from ProductActivity's own trackView,
        // raise PAGE_COUNT to 1 then 2. Each starts a scan, so the loop waits up to about 3 s for
        // two candidate reports.
        for (int i = 0; i < 60 && MeldarixClient.reports.stream().filter(r -> r.startsWith("sendClickCandidates")).count() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        page.findViewById(android.R.id.button1).performClick();
        System.out.println("What the SDK stand-in received:");
        MeldarixClient.reports.forEach(report -> System.out.println("  " + report));
        assertTrue("the tap was not tracked", MeldarixClient.reports.contains("track[add_to_cart]"));
    }
}
