package ai.meldarix.autocapture;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;
import ai.meldarix.sdk.internal.LMeldarixClientInternal;
import ai.meldarix.sdk.internal.LMeldarixIntegration;
import ai.meldarix.sdk.internal.general.LibrarySafeExecutorMeldarix;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class MeldarixAutoCapture {

    private static final String CONFIG_ACTION = "_meldarix_config_action";
    private static boolean wasInitialized = false;
    private static ClickInterceptor clickInterceptor;
    
    private static final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibrarySafeExecutorMeldarix.execute(() -> startWithConfig(context));
        }
    };
    

    /**
     * Starts auto-capture for the app.
     * <p>
     * If the SDK config has already run, auto-capture is set up right away; otherwise a receiver
     * is registered and the setup runs once the config broadcast arrives. Only the first call with
     * a non-null context has an effect.
     * @param context The context used for initialization and registration.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void start(Context context) {

        if (context == null || wasInitialized) {
            return;
        }

        // The flag is set before the config check, so a repeat call returns early even while
        // waiting for the broadcast. It is never reset.
        wasInitialized = true;

        if (LMeldarixClientInternal.getInstance().didConfigRun()) {
            LibrarySafeExecutorMeldarix.execute(() -> {
                startWithConfig(context);
            });
        } else {
            // Wait until the config request is done
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(bReceiver, new IntentFilter(CONFIG_ACTION), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(bReceiver, new IntentFilter(CONFIG_ACTION));
            }
        }
    }

    /**
     * Blocks or unblocks the click interceptor's UI scanning.
     * note: Has no effect until auto-capture has been set up through start(context).
     *
     * @param disabled Whether to block UI scanning.
     */
    public static void blockUIScanner(boolean disabled) {
        if (clickInterceptor == null) {
            return;
        }

        LibrarySafeExecutorMeldarix.execute(
                () -> clickInterceptor.blockUIScanner(disabled)
        );

    }
    
    private static void startWithConfig(Context context) {

        if (LMeldarixIntegration.isEnableScreenChangeAutoCapture()) {
            // The cast requires the application context to be an Application. One callbacks object
            // is registered for both lifecycle and component events.
            Application app = (Application)context.getApplicationContext();
            MeldarixActivityLifecycleCallbacksAdapter callbacks = new MeldarixActivityLifecycleCallbacksAdapter();
            app.registerActivityLifecycleCallbacks(callbacks);
            app.registerComponentCallbacks(callbacks);
        }

        // If none of these flags is on, no interceptor is created and blockUIScanner stays a
        // no-op.
        if (LMeldarixIntegration.isEnableClicksAutoCapture() || LMeldarixIntegration.isEnableAffinitiesAutoCapture() || LMeldarixIntegration.shouldSendClickCandidates()) {
            // Run a scan cycle whenever the page count feature fires
            ArrayList<MeldarixAiFeature> features = new ArrayList<>();
            features.add(MeldarixAiFeature.PAGE_COUNT);

            // Assigned before the listener is registered, so the listener always finds it set.
            // Until this runs, blockUIScanner calls are ignored and not remembered.
            clickInterceptor = new ClickInterceptor(LMeldarixIntegration.shouldSendClickCandidates());
            MeldarixClient.registerAiFeaturesListeners((feature, payload) -> {
                // The listener receives the feature as a string, so it is compared with the enum's
                // toString().
                if (feature.equals(MeldarixAiFeature.PAGE_COUNT.toString())) {
                    // The 500 ms wait runs on a new thread so the listener's caller is not held.
                    // Each PAGE_COUNT event starts its own thread.
                    Thread thread = new Thread(() -> {
                        try {
                            // Short delay before scanning
                            Thread.sleep(500);

                            // With no visible activity, this event is dropped and not retried.
                            if (LMeldarixIntegration.getCurrentVisibleActivity() == null) {
                                return;
                            }

                            // scanCycle is posted to the visible activity's UI thread. Its
                            // exceptions are logged here because they do not reach the outer
                            // catch.
                            LMeldarixIntegration.getCurrentVisibleActivity().runOnUiThread(() -> {
                                try {
                                    clickInterceptor.scanCycle();
                                } catch (Exception e) {
                                    Log.d("MeldarixAutoCapture", "Error in run ClickInterceptor: " + e.getMessage(), e);
                                }
                            });

                        } catch (Exception e) {
                            Log.d("MeldarixAutoCapture", "Error in ClickInterceptor: " + e.getMessage(), e);
                        }
                    });
                    thread.start();
                }
            }, features);

        }
    }
}
