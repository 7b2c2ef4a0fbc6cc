package transition;

import android.app.Activity;

import androidx.core.app.ActivityOptionsCompat;

/**
 * Options of an activity start with the scene transition of the calling activity.
 */
public final class TransitionOptions {

    private TransitionOptions() {
    }

    /**
     * @return Options whose toBundle() is passed to startActivity(Intent, Bundle)
     */
    public static ActivityOptionsCompat create(Activity activity) {
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
    }
}
