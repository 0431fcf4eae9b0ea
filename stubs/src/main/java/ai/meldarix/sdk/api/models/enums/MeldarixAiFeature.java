// Stand-in for the SDK core's AI features (ai.meldarix.sdk), which can't be had here.
package ai.meldarix.sdk.api.models.enums;

public enum MeldarixAiFeature {
    PAGE_TYPE,
    PAGE_COUNT
}
