package host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone's back press on an activity: as on a phone, it first pops the activity's
 * own fragment back stack, and only an empty stack ends the activity (Robolectric's ShadowActivity
 * ends it at once).
 */
@Implements(Activity.class)
public class ShadowBackPress extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // This skips Android's first step, which collapses an expanded action-bar view, and goes
        // straight to the fragment back stack.
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
