package ai.meldarix.apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.meldarix.autocapture.MeldarixAutoCapture;
import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.enums.AppSection;
import ai.meldarix.sdk.internal.LMeldarixClientInternal;
import ai.meldarix.sdk.internal.general.LibrarySafeExecutorMeldarix;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each feature as an app uses it: the SDK stand-in set up, MeldarixAutoCapture started, real activities tapped. */
@RunWith(RobolectricTestRunner.class)
public class MeldarixAutoCaptureTest {
    /**
     * Only screen-change capture is on, so no interceptor is created and no scan, candidate or
     * click report can appear.
     */
    private static final String SCREENS = "{\"enableScreenChangeAutoCapture\":true}";
    /**
     * Turns on every capture flag and adds three custom events: add_to_cart matches view id
     * button1, buy_now matches the text "Buy now", and no_logic has no logic.
     */
    private static final String ALL = "{\"enableClicksAutoCapture\":true,\"enableAffinitiesAutoCapture\":true,"
            + "\"enableScreenChangeAutoCapture\":true,\"sendClickCandidates\":true,\"customEvents\":["
            + "{\"name\":\"add_to_cart\",\"logic\":{\"viewId\":\"button1\"}},"
            + "{\"name\":\"buy_now\",\"logic\":{\"text\":\"Buy now\"}},{\"name\":\"no_logic\"}]}";

    /** A plain activity whose views the test builds before super.onCreate, where it is reported. */
    public static class Screen extends Activity {
        /**
         * Static because Robolectric creates the activity itself, so open() hands the layout in
         * through this field before each build.
         */
        static Consumer<Activity> build = activity -> {};

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            build.accept(this);
            super.onCreate(savedInstanceState);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the text of each view whose own app listener ran, in click order.
     */
    private final List<String> taps = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        // Without this reset, a test starting after another would find wasInitialized set, and its
        // start calls would be ignored.
        setStatic(MeldarixAutoCapture.class, null, "wasInitialized", false);
        setStatic(MeldarixAutoCapture.class, null, "clickInterceptor", null);
        // configRan is an instance field, so the singleton is passed as the target.
        setStatic(LMeldarixClientInternal.class, LMeldarixClientInternal.getInstance(), "configRan", false);
        MeldarixClient.reports.clear();
    }

    @Test
    public void startAfterConfigSetsCaptureUpOnce() throws Exception {
        MeldarixClient.init(app, ALL);
        // The repeat call returns on wasInitialized and the null call on its null check, so
        // capture is set up once; the single trackView report checks that.
        MeldarixAutoCapture.start(app);
        MeldarixAutoCapture.start(app);
        MeldarixAutoCapture.start(null);
        drainLibrary();
        open("Home", (activity, root) -> button(root, android.R.id.button1, "Add"));
        awaitReport("sendClickCandidates[[button1, Add, 2, Button, 200, 100]]");
        assertEquals(Collections.singletonList("trackView[null, Home, Screen]"), reports("trackView"));
    }

    @Test
    public void startBeforeConfigWaitsForItsBroadcast() throws Exception {
        // With no config yet, start only registers the receiver, so Early's screen view is not
        // reported.
        MeldarixAutoCapture.start(app);
        drainLibrary();
        open("Early", (activity, root) -> {});
        assertEquals(Collections.emptyList(), reports("trackView"));
        MeldarixClient.init(app, SCREENS);
        // init's broadcast is delivered when the main looper runs; the receiver then queues
        // startWithConfig, which drainLibrary waits for.
        shadowOf(Looper.getMainLooper()).idle();
        drainLibrary();
        open("Later", (activity, root) -> {});
        assertEquals(Collections.singletonList("trackView[null, Later, Screen]"), reports("trackView"));
    }

    @Test
    public void screenViewsCarryTheirTitles() throws Exception {
        setUp(SCREENS);
        open("First", (activity, root) -> {});
        open("Second", (activity, root) -> {});
        // The assert expects an action bar title over the activity title, a Toolbar title when the
        // window has no title bar, and the activity title when there is neither.
        open("Activity", (activity, root) -> activity.getActionBar().setTitle("Action bar"));
        open("Activity", (activity, root) -> {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Toolbar toolbar = new Toolbar(activity);
            toolbar.setTitle("Toolbar");
            root.addView(toolbar);
        });
        open("Activity", (activity, root) -> activity.requestWindowFeature(Window.FEATURE_NO_TITLE));
        assertEquals(Arrays.asList("trackView[null, First, Screen]", "trackView[null, Second, Screen]",
                "trackView[null, Action bar, Screen]", "trackView[null, Toolbar, Screen]",
                "trackView[null, Activity, Screen]"), reports("trackView"));
    }

    @Test
    public void onlyTheFirstActivityGivesTheReferrer() throws Exception {
        setUp(SCREENS);
        open(referred(new Intent().setData(Uri.parse("https://shop.test/item"))));
        // This intent also has the referrer extra but no data; only the first activity's referrer
        // is expected.
        open(referred(new Intent()));
        assertEquals(Collections.singletonList("reportReferrer[com.browser, https://shop.test/item]"),
                reports("reportReferrer"));
        // Called directly to act as a new process on the same application; a plain activity must
        // then give no referrer.
        freshProcess();
        setUp(SCREENS);
        open("Plain", (activity, root) -> {});
        assertEquals(Collections.emptyList(), reports("reportReferrer"));
    }

    @Test
    public void resumeAndPauseAreReported() throws Exception {
        setUp(SCREENS);
        // setup() resumes the activity and pause() pauses it; with the two trim-memory calls, one
        // resume report and two pause reports are expected in that order.
        open("Home", (activity, root) -> {}).pause();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(Arrays.asList("reportAppResumed[]", "reportAppPaused[]", "reportAppPaused[]"),
                reports("reportApp(Resumed|Paused)"));
    }

    @Test
    public void tapsTrackTheirCustomEventsThenRunTheAppsListener() throws Exception {
        setUp(ALL);
        Button[] buttons = new Button[4];
        LinearLayout[] group = new LinearLayout[1];
        open("Shop", (activity, root) -> {
            buttons[0] = button(root, android.R.id.button1, "Add");
            buttons[1] = button(root, View.NO_ID, "Buy now");
            buttons[2] = button(root, android.R.id.button3, "Later");
            buttons[3] = button(root, android.R.id.button2, "Fails");
            buttons[3].setOnClickListener(view -> {
                taps.add("Fails");
                throw new IllegalStateException("the app's own fault");
            });
            group[0] = new LinearLayout(activity);
            group[0].setOnClickListener(view -> taps.add("Group"));
            TextView child = new TextView(activity);
            child.setId(android.R.id.button1);
            group[0].addView(child);
            root.addView(group[0]);
        });
        // Waits for the scan started by Shop's screen view before any tap; its page type is not
        // PRODUCT and its screen text is empty.
        awaitReport("calculateAffinities[, false]");
        // Add gives add_to_cart by id and Buy now gives buy_now by text. Later and Fails match
        // nothing. The id-less group gives add_to_cart through its child's button1 id, and Add
        // again gives add_to_cart.
        for (View view : new View[] {buttons[0], buttons[1], buttons[2], buttons[3], group[0], buttons[0]}) {
            view.performClick();
        }
        // Fails throws from the app's own listener, yet the later clicks still run.
        assertEquals(Arrays.asList("Add", "Buy now", "Later", "Fails", "Group", "Add"), taps);
        assertEquals(Arrays.asList("track[add_to_cart]", "track[buy_now]", "track[add_to_cart]", "track[add_to_cart]"),
                reports("track"));
    }

    @Test
    public void clickCandidatesDescribeTheClickableViews() throws Exception {
        setUp(ALL);
        // Builds 250 'x' characters by replacing the NUL chars of a new char array; the candidate
        // keeps only the first 100.
        String label = new String(new char[250]).replace('\0', 'x');
        open("Shop", (activity, root) -> {
            button(root, android.R.id.button1, label);
            LinearLayout nested = new LinearLayout(activity);
            button(nested, View.NO_ID, "Deep");
            root.addView(nested);
        });
        // The NO_ID button reports null as its id, and the nested one has 3 where a direct child
        // of root has 2.
        awaitReport("sendClickCandidates[[button1, " + label.substring(0, 100) + ", 2, Button, 200, 100], "
                + "[null, Deep, 3, Button, 200, 100]]");
    }

    @Test
    public void affinitiesTakeProductScreenTextAndTheTappedView() throws Exception {
        setUp(ALL);
        Activity activity = open("Shoes", (context, root) -> {
            TextView title = new TextView(context);
            title.setId(android.R.id.text1);
            title.setText("Red shoes");
            root.addView(title);
            button(root, android.R.id.button1, "Add");
        }).get();
        awaitReport("calculateAffinities[, false]");
        // PRODUCT changes PAGE_TYPE and raises PAGE_COUNT to 2, so a second scan reports each view
        // as id###text###: text1###Red shoes###button1###Add###.
        MeldarixClient.trackView(AppSection.PRODUCT.toString(), "Shoes", activity);
        awaitReport("calculateAffinities[text1###Red shoes###button1###Add###, false]");
        activity.findViewById(android.R.id.button1).performClick();
        // No wait here: the click's affinity report, with only the tapped view and true, must be
        // present when performClick returns.
        assertTrue(MeldarixClient.reports.contains("calculateAffinities[button1###Add###, true]"));
    }

    @Test
    public void blockedScannerStopsScansAndTrackingButNotTheApp() throws Exception {
        MeldarixClient.init(app, ALL);
        // No interceptor exists before start, so this call is dropped and not remembered;
        // candidates are still sent below.
        MeldarixAutoCapture.blockUIScanner(true);
        MeldarixAutoCapture.start(app);
        drainLibrary();
        Button add = open("Shop", (activity, root) -> button(root, android.R.id.button1, "Add")).get()
                .findViewById(android.R.id.button1);
        awaitReport("sendClickCandidates[[button1, Add, 2, Button, 200, 100]]");

        MeldarixAutoCapture.blockUIScanner(true);
        // The flag change runs on the library executor, so drain it before tapping.
        drainLibrary();
        MeldarixClient.reports.clear();
        add.performClick();
        // While blocked, the tap still reaches the app but gives only an empty non-click affinity
        // report: no track and no candidates.
        assertEquals(Collections.singletonList("calculateAffinities[, false]"), MeldarixClient.reports);

        MeldarixAutoCapture.blockUIScanner(false);
        drainLibrary();
        MeldarixClient.reports.clear();
        add.performClick();
        // Once unblocked, performClick returns with four reports in order: the custom event, the
        // click's affinity, an empty non-click affinity report and fresh candidates.
        assertEquals(Arrays.asList("track[add_to_cart]", "calculateAffinities[button1###Add###, true]",
                "calculateAffinities[, false]", "sendClickCandidates[[button1, Add, 2, Button, 200, 100]]"),
                MeldarixClient.reports);
        assertEquals(Arrays.asList("Add", "Add"), taps);
    }

    @Test
    public void viewsTaggedToBlockScanAreSkippedWithAllTheyHold() throws Exception {
        setUp(ALL);
        Activity activity = open("Shop", (context, root) -> {
            LinearLayout hidden = new LinearLayout(context);
            // The marker follows another word in the tag. The layout and its button are skipped:
            // Later is the only candidate and the only product text, and tapping Add tracks
            // nothing.
            hidden.setTag("checkout meldarix_block_scan");
            button(hidden, android.R.id.button1, "Add");
            root.addView(hidden);
            button(root, android.R.id.button3, "Later");
        }).get();
        awaitReport("sendClickCandidates[[button3, Later, 2, Button, 200, 100]]");
        MeldarixClient.trackView(AppSection.PRODUCT.toString(), "Shop", activity);
        awaitReport("calculateAffinities[button3###Later###, false]");
        activity.findViewById(android.R.id.button1).performClick();
        assertEquals(Collections.singletonList("Add"), taps);
        assertEquals(Collections.emptyList(), reports("track"));
    }

    /**
     * Config runs first, so start takes the direct path and queues startWithConfig, which the
     * drain waits for.
     */
    private void setUp(String config) throws InterruptedException {
        MeldarixClient.init(app, config);
        MeldarixAutoCapture.start(app);
        drainLibrary();
    }

    private ActivityController<Screen> open(String title, BiConsumer<Activity, LinearLayout> content) {
        Screen.build = activity -> {
            activity.setTitle(title);
            LinearLayout root = new LinearLayout(activity);
            content.accept(activity, root);
            activity.setContentView(root);
        };
        // setup() runs create, start, postCreate, resume and visible; the returned controller
        // still allows pause() or get().
        return Robolectric.buildActivity(Screen.class).setup();
    }

    private ActivityController<Screen> open(Intent intent) {
        Screen.build = activity -> {};
        return Robolectric.buildActivity(Screen.class, intent).setup();
    }

    private static Intent referred(Intent intent) {
        return intent.putExtra("com.android.browser.application_id", "com.browser");
    }

    private Button button(ViewGroup parent, int id, String text) {
        Button button = new Button(parent.getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(view -> taps.add(text));
        // The fixed 200 by 100 size shows up as the last two values of each click candidate.
        parent.addView(button, new LinearLayout.LayoutParams(200, 100));
        return button;
    }

    /** The reports whose name matches the given pattern, in order. */
    private static List<String> reports(String name) {
        // Streaming a synchronized list needs a lock on the list. The pattern needs '[' right
        // after the name, so "track" skips trackView, and reportApp(Resumed|Paused) matches both
        // reports.
        synchronized (MeldarixClient.reports) {
            return MeldarixClient.reports.stream().filter(r -> r.matches(name + "\\[.*")).collect(Collectors.toList());
        }
    }

    private static void awaitReport(String report) throws InterruptedException {
        // Up to 60 tries of 50 ms, about 3 s. The sleep lets a scan thread finish its 500 ms wait,
        // and idle() runs the scanCycle it posted.
        for (int i = 0; i < 60 && !MeldarixClient.reports.contains(report); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(report + " not in " + MeldarixClient.reports, MeldarixClient.reports.contains(report));
    }

    private static void drainLibrary() throws InterruptedException {
        // The tests count on the executor running tasks in order, so work queued before this
        // countdown is done once it fires.
        CountDownLatch done = new CountDownLatch(1);
        LibrarySafeExecutorMeldarix.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void setStatic(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
