/*
 * Turns activity lifecycle and memory-trim callbacks into client reports. Each created activity is
 * tracked as a view, with a title from TitleHelper. Resumes report the app resumed. Pauses, and a
 * trim at the UI-hidden level, report it paused. Only the first activity created during this
 * adapter's lifetime is checked for browser referrer extras.
 */
package ai.meldarix.autocapture;

import ai.meldarix.sdk.api.MeldarixClient;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

class MeldarixActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Set on the first onActivityCreated, so referrer extras on later activities are ignored by
     * this instance.
     */
    private boolean firedFirstActivity = false;

    public MeldarixActivityLifecycleCallbacksAdapter() {}

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        if (!firedFirstActivity) {
            firedFirstActivity = true;
            getReferrerInfo(activity);
        }

        String title = TitleHelper.getActivityTitle(activity);

        // The view name is passed as null, and the title is null when TitleHelper finds none.
        MeldarixClient.trackView((String) null, title, activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.sendActivityResumed();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        this.sendActivityPaused();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {}

    @Override
    public void onTrimMemory(int level) {
        // This level arrives when all of the app's UI is hidden, so the pause may be reported on
        // top of the one from onActivityPaused.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            MeldarixClient.reportAppPaused();
        }
    }

    @Override
    public void onLowMemory() { }

    /**
     * Returns silently when there is no intent, no extras, or no browser application id key. The
     * data URI is optional and stays null without intent data.
     */
    private void getReferrerInfo(Activity activity){
        if(activity.getIntent() == null){
            return;
        }

        Intent intent = activity.getIntent();

        if(intent.getExtras() == null || !intent.getExtras().containsKey("com.android.browser.application_id")){
            return;
        }

        String referrer = intent.getExtras().getString("com.android.browser.application_id");
        String referrerUri = null;

        if(intent.getData() != null){
            referrerUri = intent.getData().toString();
        }

        MeldarixClient.reportReferrer(referrer, referrerUri);
    }

    private void sendActivityResumed(){
        MeldarixClient.reportAppResumed();
    }

    private void sendActivityPaused(){
        MeldarixClient.reportAppPaused();
    }
}
