package ai.meldarix.example;

import ai.meldarix.autocapture.MeldarixAutoCapture;
import ai.meldarix.sdk.api.MeldarixClient;

import android.app.Application;

/** The example's app: it sets the SDK up with one custom event, then starts auto-capture. */
public class ExampleApp extends Application {
    static final String CONFIG = "{\"enableClicksAutoCapture\":true,\"enableAffinitiesAutoCapture\":true,"
            + "\"enableScreenChangeAutoCapture\":true,\"sendClickCandidates\":true,"
            + "\"customEvents\":[{\"name\":\"add_to_cart\",\"logic\":{\"viewId\":\"button1\",\"text\":\"Add to cart\"}}]}";

    @Override
    public void onCreate() {
        super.onCreate();
        MeldarixClient.init(this, CONFIG);
        MeldarixAutoCapture.start(this);
    }
}
