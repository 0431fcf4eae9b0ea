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

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void start(Context context){

        // Start runs once. The flag is set before config is known, so later calls are ignored even
        // while waiting for the config broadcast.
        if(context == null || wasInitialized) {
            return;
        }

        wasInitialized = true;

        // If config has already run, start right away. Otherwise wait for the config action
        // broadcast. The not-exported flag stops other apps from triggering it and is required on
        // API 33 and later.
        if(LMeldarixClientInternal.getInstance().didConfigRun()) {
            LibrarySafeExecutorMeldarix.execute(() -> startWithConfig(context));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bReceiver, new IntentFilter(CONFIG_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, bReceiver, new IntentFilter(CONFIG_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Has no effect before the interceptor exists. The flag change runs on the library executor,
     * not inline.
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
        if(LMeldarixIntegration.isEnableScreenChangeAutoCapture()) {
            Application application = (Application) context.getApplicationContext();
            MeldarixActivityLifecycleCallbacksAdapter handler = new MeldarixActivityLifecycleCallbacksAdapter();
            application.registerActivityLifecycleCallbacks(handler);
            application.registerComponentCallbacks(handler);
        }

        // One interceptor serves clicks, affinities and click candidates, so it is created if any
        // of them is enabled.
        if (LMeldarixIntegration.isEnableClicksAutoCapture() || LMeldarixIntegration.isEnableAffinitiesAutoCapture() || LMeldarixIntegration.shouldSendClickCandidates()) {
            clickInterceptor = new ClickInterceptor(LMeldarixIntegration.shouldSendClickCandidates());
            MeldarixClient.registerMeldarixListener(new MeldarixListener() {
                @Override
                public void featureUpdated(String key, Object value) {
                    // Each PAGE_COUNT update triggers a scan. A background thread waits 500 ms so
                    // the new screen can be laid out, then the scan runs on the UI thread, because
                    // views may only be touched there.
                    if (key.equals(MeldarixAiFeature.PAGE_COUNT.toString())) {
                        Thread thread = new Thread(() -> {
                            try {
                                Thread.sleep(500);

                                if (LMeldarixIntegration.getCurrentVisibleActivity() == null) {
                                    return;
                                }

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
