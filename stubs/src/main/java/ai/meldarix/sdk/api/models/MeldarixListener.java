// Stand-in for the SDK core's feature listener (ai.meldarix.sdk), which can't be had here.
package ai.meldarix.sdk.api.models;

public class MeldarixListener {
    /** Called with the feature's name and its new value; does nothing unless overridden. */
    public void featureUpdated(String key, Object value) {}
}
