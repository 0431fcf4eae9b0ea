// Stand-in for the SDK core's client (ai.meldarix.sdk), which can't be had here: it keeps what the real SDK would
// send to its server as reports, and holds the AI features and their listeners.
package ai.meldarix.sdk.api;

import ai.meldarix.sdk.api.models.MeldarixListener;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;
import ai.meldarix.sdk.internal.LMeldarixClientInternal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeldarixClient {
    /** Every report of this session, in order, as "name[value, ...]". */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private static final Map<MeldarixAiFeature, Object> features = Collections.synchronizedMap(new EnumMap<>(MeldarixAiFeature.class));
    private static final List<MeldarixListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts a fresh session with the given JSON config, then tells the app's own package that
     * the config ran.
     */
    public static void init(Application application, String config) {
        reports.clear();
        features.clear();
        listeners.clear();
        LMeldarixClientInternal.getInstance().configure(application, config);
        application.sendBroadcast(new Intent("_meldarix_config_action").setPackage(application.getPackageName()));
    }

    public static void report(String name, Object... values) {
        String entry = name + Arrays.asList(values);
        Log.i("Meldarix", entry);
        reports.add(entry);
    }

    public static void track(String eventName) {
        report("track", eventName);
    }

    public static void trackView(String pageType, String title, Activity activity) {
        report("trackView", pageType, title, activity.getClass().getSimpleName());
        setFeature(MeldarixAiFeature.PAGE_TYPE, pageType);
        Object count = features.get(MeldarixAiFeature.PAGE_COUNT);
        setFeature(MeldarixAiFeature.PAGE_COUNT, count == null ? 1 : (Integer) count + 1);
    }

    public static void reportAppResumed() {
        report("reportAppResumed");
    }

    public static void reportAppPaused() {
        report("reportAppPaused");
    }

    public static void reportReferrer(String referrer, String uri) {
        report("reportReferrer", referrer, uri);
    }

    public static Object getAiFeatureValue(MeldarixAiFeature feature, Class<?> type) {
        Object value = features.get(feature);
        return type.isInstance(value) ? value : null;
    }

    public static void registerMeldarixListener(MeldarixListener listener) {
        listeners.add(listener);
    }

    private static void setFeature(MeldarixAiFeature feature, Object value) {
        if (!Objects.equals(features.put(feature, value), value)) {
            for (MeldarixListener listener : listeners) {
                listener.featureUpdated(feature.toString(), value);
            }
        }
    }
}
