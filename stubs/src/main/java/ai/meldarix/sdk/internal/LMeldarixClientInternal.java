// Stand-in for the SDK core's internal client (ai.meldarix.sdk), which can't be had here: it holds the config and
// follows the app's activities.
package ai.meldarix.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class LMeldarixClientInternal {
    private static final LMeldarixClientInternal instance = new LMeldarixClientInternal();
    private final ActivityFollower follower = new ActivityFollower();
    private volatile boolean configRan = false;
    volatile JSONObject config = new JSONObject();
    volatile Activity visibleActivity;

    public static LMeldarixClientInternal getInstance() {
        return instance;
    }

    public boolean didConfigRun() {
        return configRan;
    }

    /**
     * Drops the earlier config, follows the application's activities and reads the given JSON
     * config.
     */
    public void configure(Application application, String json) {
        configRan = false;
        visibleActivity = null;
        application.unregisterActivityLifecycleCallbacks(follower);
        application.registerActivityLifecycleCallbacks(follower);
        try {
            config = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid config", e);
        }
        configRan = true;
    }

    private class ActivityFollower implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            visibleActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (visibleActivity == activity) {
                visibleActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
