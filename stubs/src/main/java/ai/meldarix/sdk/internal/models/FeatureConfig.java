// Stand-in for the SDK core's custom event config (ai.meldarix.sdk), which can't be had here.
package ai.meldarix.sdk.internal.models;

import org.json.JSONObject;

public class FeatureConfig {
    private final String name;
    private final EventLogic eventLogic;

    /** Reads {"name": ..., "logic": {"viewId": ..., "text": ...}}; the logic may be absent. */
    public FeatureConfig(JSONObject json) {
        this.name = json.optString("name");
        JSONObject logic = json.optJSONObject("logic");
        this.eventLogic = logic == null ? null : new EventLogic(logic.optString("viewId", null), logic.optString("text", null));
    }

    public String getName() {
        return name;
    }

    public EventLogic getEventLogic() {
        return eventLogic;
    }

    public static class EventLogic {
        private final String viewId;
        private final String text;

        EventLogic(String viewId, String text) {
            this.viewId = viewId;
            this.text = text;
        }

        /** True when the view's id name equals the logic's view id, or its text equals the logic's text. */
        public boolean isMatchingAiFeature(String viewName, String innerText) {
            return (viewId != null && viewId.equals(viewName)) || (text != null && text.equals(innerText));
        }
    }
}
