package ai.meldarix.autocapture;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.MeldarixListener;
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

import androidx.core.content.ContextCompat;

/**
 * Entry point that turns on the enabled auto-capture features once the remote config is available.
 */
public class MeldarixAutoCapture {
    private static final String CONFIG_ACTION = "_meldarix_config_action";
    private static ClickInterceptor clickInterceptor;
    private static boolean wasInitialized = false;

    /**
     * Starts auto-capture for the app.
     * <p>
     * If the SDK config has already run, auto-capture is set up right away; otherwise a receiver
     * is registered and the setup runs once the config broadcast arrives. Only the first call with
     * a non-null context has an effect.
     * @param context The context used for initialization and registration.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void start(Context context){

        // Start runs once. The flag is set before config is known, so later calls are ignored even
        // while waiting for the config broadcast.
        if(context == null || wasInitialized) {
            return;
        }

        // The flag is set before the config check, so a repeat call returns early even while
        // waiting for the broadcast. It is never reset.
        wasInitialized = true;

        // If config has already run, start right away. Otherwise wait for the config action
        // broadcast. The not-exported flag stops other apps from triggering it and is required on
        // API 33 and later.
        // Wait until the config request is done
        if(LMeldarixClientInternal.getInstance().didConfigRun()) {
            LibrarySafeExecutorMeldarix.execute(() -> startWithConfig(context));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bReceiver, new IntentFilter(CONFIG_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, bReceiver, new IntentFilter(CONFIG_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Blocks or unblocks the click interceptor's UI scanning.
     * note: Has no effect until auto-capture has been set up through start(context).
     * Has no effect before the interceptor exists. The flag change runs on the library executor,
     * not inline.
     *
     * @param block Whether to block UI scanning.
     */
    public static void blockUIScanner(boolean block){
        if(clickInterceptor != null){
            LibrarySafeExecutorMeldarix.execute(() -> clickInterceptor.blockUIScanner(block));
        }
    }

    private static final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibrarySafeExecutorMeldarix.execute(() -> startWithConfig(context));
        }
    };

    private static void startWithConfig(Context context){

        // Activity and component callbacks are registered only when screen-change capture is
        // enabled. The adapter implements both interfaces.
        // The cast requires the application context to be an Application. One callbacks object
        // is registered for both lifecycle and component events.
        if(LMeldarixIntegration.isEnableScreenChangeAutoCapture()) {
            Application application = (Application) context.getApplicationContext();
            MeldarixActivityLifecycleCallbacksAdapter handler = new MeldarixActivityLifecycleCallbacksAdapter();
            application.registerActivityLifecycleCallbacks(handler);
            application.registerComponentCallbacks(handler);
        }

        // One interceptor serves clicks, affinities and click candidates, so it is created if any
        // of them is enabled.
        // If none of these flags is on, no interceptor is created and blockUIScanner stays a
        // no-op.
        if (LMeldarixIntegration.isEnableClicksAutoCapture() || LMeldarixIntegration.isEnableAffinitiesAutoCapture() || LMeldarixIntegration.shouldSendClickCandidates()) {
            // Assigned before the listener is registered, so the listener always finds it set.
            // Until this runs, blockUIScanner calls are ignored and not remembered.
            clickInterceptor = new ClickInterceptor(LMeldarixIntegration.shouldSendClickCandidates());
            // Run a scan cycle whenever the page count feature fires
            MeldarixClient.registerMeldarixListener(new MeldarixListener() {
                @Override
                public void featureUpdated(String key, Object value) {
                    // The listener receives the feature as a string, so it is compared with the enum's
                    // toString().
                    // Each PAGE_COUNT update triggers a scan. A background thread waits 500 ms so
                    // the new screen can be laid out, then the scan runs on the UI thread, because
                    // views may only be touched there.
                    if (key.equals(MeldarixAiFeature.PAGE_COUNT.toString())) {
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
                    // Other features and non-matching keys still reach the base listener.
                    super.featureUpdated(key, value);
                }
            });
        }
    }
}
