/*
 * Passes the zoom factor and dimmer choice straight to VerticalGridPresenter and changes nothing
 * else.
 */
package presenter;

import androidx.leanback.widget.VerticalGridPresenter;

/**
 * The one-column grid of the debrid cloud screen. The screen passes zoom factor 0 (none) and no
 * dimmer: the rows mark their own selection.
 */
public class DebridGridPresenter extends VerticalGridPresenter {

    public DebridGridPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
    }
}
