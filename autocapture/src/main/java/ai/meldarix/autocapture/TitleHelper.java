/*
 * Finds a title for an activity. It tries the support action bar for AppCompat activities or the
 * platform action bar otherwise, then the first platform Toolbar in the content tree, then the
 * activity's own title. It returns null if all of these are missing.
 */
package ai.meldarix.autocapture;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

class TitleHelper {

    /**
     * Depth-first in child order, returning the first match. Only android.widget.Toolbar matches,
     * so an androidx Toolbar is not found here.
     */
    private static Toolbar findToolbar(ViewGroup root) {
        if (root == null) {
            return null;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);

            if (child instanceof Toolbar) {
                return (Toolbar) child;
            } else if (child instanceof ViewGroup) {
                Toolbar toolbar = findToolbar((ViewGroup) child);
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    public static String getActivityTitle(Activity activity){

        // AppCompat activities never consult the platform action bar. If the support bar has no
        // title, the search falls through to the Toolbar lookup.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null && appCompatActivity.getSupportActionBar().getTitle() != null) {
                return appCompatActivity.getSupportActionBar().getTitle().toString();
            }
        } else if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            return activity.getActionBar().getTitle().toString();
        }

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        Toolbar toolbar = findToolbar(rootView);
        if (toolbar != null && toolbar.getTitle() != null) {
            return toolbar.getTitle().toString();
        }

        if (activity.getTitle() != null) {
            return activity.getTitle().toString();
        }

        return null;
    }
}
