/*
 * Builds a vertical card grid in which the focused card zooms by the medium factor and unfocused
 * cards are not dimmed.
 */
package presenter;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;

/**
 * Grid of the watchlist and list screens: the focused card grows, the others are not dimmed.
 */
public class GridPresenter extends VerticalGridPresenter {

    public GridPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_MEDIUM, false);
    }
}
