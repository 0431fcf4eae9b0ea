// Stand-in for the SDK core's app sections (ai.meldarix.sdk), which can't be had here.
package ai.meldarix.sdk.api.models.enums;

public enum AppSection {
    PRODUCT
}
