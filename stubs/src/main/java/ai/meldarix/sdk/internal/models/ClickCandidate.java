// Stand-in for the SDK core's click candidate (ai.meldarix.sdk), which can't be had here.
package ai.meldarix.sdk.internal.models;

import java.util.Arrays;

public class ClickCandidate {
    private final Object[] values;

    public ClickCandidate(String id, String text, int depth, String type, Integer width, Integer height) {
        this.values = new Object[] {id, text, depth, type, width, height};
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
