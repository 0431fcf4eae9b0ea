// Stand-in for the SDK core's integration points (ai.meldarix.sdk), which can't be had here: flags and custom events
// come from the config, and what the real SDK would send to its server is reported.
package ai.meldarix.sdk.internal;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.internal.models.ClickCandidate;
import ai.meldarix.sdk.internal.models.FeatureConfig;

import android.app.Activity;

import org.json.JSONArray;

import java.util.ArrayList;

public class LMeldarixIntegration {

    public static boolean isEnableClicksAutoCapture() {
        return flag("enableClicksAutoCapture");
    }

    public static boolean isEnableAffinitiesAutoCapture() {
        return flag("enableAffinitiesAutoCapture");
    }

    public static boolean isEnableScreenChangeAutoCapture() {
        return flag("enableScreenChangeAutoCapture");
    }

    public static boolean shouldSendClickCandidates() {
        return flag("sendClickCandidates");
    }

    public static Activity getCurrentVisibleActivity() {
        return LMeldarixClientInternal.getInstance().visibleActivity;
    }

    public static ArrayList<FeatureConfig> getCustomEventsConfig() {
        ArrayList<FeatureConfig> events = new ArrayList<>();
        JSONArray array = LMeldarixClientInternal.getInstance().config.optJSONArray("customEvents");
        for (int i = 0; array != null && i < array.length(); i++) {
            events.add(new FeatureConfig(array.optJSONObject(i)));
        }
        return events;
    }

    public static void calculateAffinities(String screenText, boolean fromClick) {
        MeldarixClient.report("calculateAffinities", screenText, fromClick);
    }

    public static void sendClickCandidates(ArrayList<ClickCandidate> clickCandidates) {
        MeldarixClient.report("sendClickCandidates", clickCandidates.toArray());
    }

    private static boolean flag(String name) {
        return LMeldarixClientInternal.getInstance().config.optBoolean(name, false);
    }
}
