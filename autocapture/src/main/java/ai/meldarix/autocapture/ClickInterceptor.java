/*
 * Walks the content view tree of the visible activity on each scan cycle. During the walk it
 * records click candidates, gathers screen text for affinity scoring, and wraps click listeners so
 * that taps are matched against custom event configs. scanCycle starts the recursive walk. A child
 * that has a click listener is handled at its own level and is not descended into. Any other
 * ViewGroup is recursed into. A wrapped listener first runs tracking, then the listener it
 * replaced, then a fresh scanCycle. The candidate list and the block flag are shared by the walk
 * and by every wrapper.
 */
package ai.meldarix.autocapture;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.enums.AppSection;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;
import ai.meldarix.sdk.internal.LMeldarixIntegration;
import ai.meldarix.sdk.internal.models.ClickCandidate;
import ai.meldarix.sdk.internal.models.FeatureConfig;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

class ClickInterceptor {
    /**
     * The three flags are final and read once, so a later config change does not reach an existing
     * interceptor.
     */
    private final boolean enableClicksAutoCapture;
    private final boolean shouldSendClickCandidates;
    private final boolean enableAffinityAutoCapture;
    /**
     * Cleared at the start of each scanCycle and filled by addClickCandidate during the walk.
     */
    private final ArrayList<ClickCandidate> clickCandidates = new ArrayList<>();
    /**
     * Set through blockUIScanner. When true, the walk returns at once and wrappers skip tracking,
     * but they still call the replaced listener and rescan.
     */
    private boolean blockScanner = false;

    public ClickInterceptor(boolean shouldSendClickCandidates) {
        this.enableClicksAutoCapture = LMeldarixIntegration.isEnableClicksAutoCapture();
        this.enableAffinityAutoCapture = LMeldarixIntegration.isEnableAffinitiesAutoCapture();
        this.shouldSendClickCandidates = shouldSendClickCandidates;
    }

    public void scanCycle(){
        Activity activity = LMeldarixIntegration.getCurrentVisibleActivity();
        if (activity == null) {
            return;
        }
        // Clearing first means a blocked or empty walk sends no candidates left over from an
        // earlier cycle.
        clickCandidates.clear();
        StringBuilder screenText = new StringBuilder();
        String pageType = (String) MeldarixClient.getAiFeatureValue(MeldarixAiFeature.PAGE_TYPE, String.class);
        // Text is gathered only when PAGE_TYPE equals the product section's string. On any other
        // or missing page type, screenText stays empty, yet calculateAffinities below still
        // receives it when affinity capture is on.
        boolean scanAllTextForAffinities = pageType != null && pageType.equals(AppSection.PRODUCT.toString());

        // Direct children of the content root are reported at depth 1, their children at depth 2,
        // and so on.
        interceptViewClicks(
                activity.findViewById(android.R.id.content),
                1,
                screenText,
                scanAllTextForAffinities
        );

        if(this.enableAffinityAutoCapture){
            LMeldarixIntegration.calculateAffinities(screenText.toString(), false);
        }

        if(!clickCandidates.isEmpty()) {
            LMeldarixIntegration.sendClickCandidates(clickCandidates);
        }
    }

    private void interceptViewClicks(ViewGroup parent, int depth, StringBuilder screenText, boolean scanAllTextForAffinities) {
        if (blockScanner) {
            return;
        }

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            String id = null;
            // Views without an id make getResourceEntryName throw, which leaves id null.
            try {
                id = child.getResources().getResourceEntryName(child.getId());
            } catch (Exception ignored) {}

            // A skipped view's whole subtree is skipped too, because continue also bypasses the
            // recursion.
            if (hasBlockScanAttribute(child)) {
                continue;
            }

            if(scanAllTextForAffinities){
                calculateScreenTextForAffinity(child, id, screenText);
            }

            // A clickable view is not descended into, so clickable descendants of a clickable
            // parent are never wrapped or reported.
            if (hasOnClickListener(child)) {
                if (this.shouldSendClickCandidates) {
                    addClickCandidate(child, depth);
                }

                if(enableClicksAutoCapture){
                    interceptViewClick(child);
                }

            } else if(child instanceof ViewGroup) {
                interceptViewClicks((ViewGroup) child, depth + 1, screenText, scanAllTextForAffinities);
            }
        }
    }

    /**
     * Only String tags count, and any tag that contains the marker anywhere blocks the view.
     */
    private boolean hasBlockScanAttribute(View view){
        boolean isBlocked = false;
        Object tag = view.getTag();
        if(tag instanceof String){
            isBlocked = ((String) tag).contains("meldarix_block_scan");
        }

        return isBlocked;
    }

    /**
     * Does nothing unless affinity capture is on. Ids starting with "android" are left out.
     * Example: a TextView with id "price" and text "9.99" appends "price###9.99###".
     */
    private void calculateScreenTextForAffinity(View view, String id, StringBuilder screenText){
        if(enableAffinityAutoCapture){

            if(id != null && !id.startsWith("android")){
                screenText.append(id).append("###");
            }

            if(view instanceof TextView){
                screenText.append(((TextView) view).getText().toString()).append("###");
            }
        }
    }

    private void addClickCandidate(View view, int depth) {
        String id = null;
        try {
            id = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {}

        String text = "";
        if(view instanceof TextView){
            text = ((TextView) view).getText().toString();
        }

        // Example: a 250-character label is cut to its first 100 characters. Views that are not
        // TextViews keep "".
        if (text.length() > 100) {
            text = text.substring(0, 100);
        }

        String type = view.getClass().getSimpleName();
        // Width and height are the current layout size, which is 0 before the view has been laid
        // out.
        Integer width = view.getWidth();
        Integer height = view.getHeight();

        ClickCandidate clickCandidate = new ClickCandidate(id, text, depth, type, width, height);
        clickCandidates.add(clickCandidate);
    }

    private boolean hasOnClickListener(View view) {
        // Also true for a view that itself implements OnClickListener even when no listener is set
        // on it.
        return this.getOnClickListener(view) != null || view instanceof View.OnClickListener;
    }

    private void interceptViewClick(View view) {
        final View.OnClickListener existingListener = this.getOnClickListener(view);
        // Rescans reach views that are already wrapped. The wrapper lambda's class name contains
        // this package, so this check stops a wrapper from being wrapped again.
        if(existingListener != null && (existingListener.getClass().getName().contains("ai.meldarix.autocapture") || existingListener.getClass().getName().contains("PassThroughClickListener"))) {
            return;
        }
        // Order in the wrapper: tracking, then the replaced listener, then a rescan. Click
        // affinities use only the clicked view's own id and text, are flagged true, and are sent
        // only when non-empty.
        view.setOnClickListener(v -> {
            if (!blockScanner) {
                onViewClick(v);

                if(enableAffinityAutoCapture){
                    StringBuilder screenText = new StringBuilder();

                    String id = null;
                    try {
                        id = v.getResources().getResourceEntryName(v.getId());
                    } catch (Exception ignored) {}

                    calculateScreenTextForAffinity(v, id, screenText);

                    if(screenText.length() > 0){
                        LMeldarixIntegration.calculateAffinities(screenText.toString(), true);
                    }
                }
            }
            // Exceptions from the replaced listener are logged and swallowed, so the rescan below
            // still runs.
            try {
                if (existingListener != null && !existingListener.getClass().getName().contains("ai.meldarix.autocapture")) {
                    existingListener.onClick(v);
                }
            } catch (Exception e) {
                Log.d("ai.meldarix.auto-capture", "ClickInterceptor Error calling original OnClickListener", e);
            }
            // Runs even while blocked. In that case the walk exits immediately and the cleared
            // list means nothing is sent.
            scanCycle();
        });
    }

    // Reads the listener set on the view through View's private ListenerInfo
    private View.OnClickListener getOnClickListener(View view) {
        // On any reflection failure this logs and returns null. hasOnClickListener then relies
        // only on the instanceof check, and interceptViewClick wraps without a listener to forward
        // to.
        try {
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(view);
            if(listenerInfo == null) return null;

            Field onClickListenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
            onClickListenerField.setAccessible(true);
            return (View.OnClickListener) onClickListenerField.get(listenerInfo);
        } catch (Exception e) {
            Log.d("ai.meldarix.auto-capture", "ClickInterceptor Error getting OnClickListener", e);
            return null;
        }
    }

    /**
     * Returns false only for a ViewGroup whose children all return false. Example: an unnamed
     * clickable layout holding an unnamed ImageView and then a TextView "Buy" is matched at the
     * ImageView with null and "" and returns true, so "Buy" is never checked.
     */
    protected boolean onViewClick(View view) {
        String viewName = null;
        try {
            viewName = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {}

        String innerText = "";
        if(view instanceof TextView){
            innerText = ((TextView) view).getText().toString();
        }

        if (viewName == null && innerText.isEmpty() && (view instanceof ViewGroup)) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (this.onViewClick(child)) {
                    return true;
                }
            }
            return false;
        }

        ArrayList<FeatureConfig> eventsConfig = LMeldarixIntegration.getCustomEventsConfig();
        // Every config with event logic is tested, so a single click can track several events.
        for (FeatureConfig eventConfig : eventsConfig) {

            if (eventConfig.getEventLogic() == null) {
                continue;
            }

            boolean isMatchingAiFeature = eventConfig.getEventLogic().isMatchingAiFeature(viewName, innerText);

            if (isMatchingAiFeature) {
                MeldarixClient.track(eventConfig.getName());
            }

        }

        return true;
    }

    public void blockUIScanner(boolean block) {
        this.blockScanner = block;
    }
}
