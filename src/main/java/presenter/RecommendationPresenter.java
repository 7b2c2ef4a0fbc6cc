package presenter;

import androidx.leanback.widget.ListRowPresenter;

/** Draws the similar-titles row (RecommendationsRow) of the details screen. */
public class RecommendationPresenter extends ListRowPresenter {
}
