package presenter;

import androidx.leanback.widget.ListRowPresenter;

/** Draws the cast row (ActorsRow) of the details screen. */
public class ActorCardPresenter extends ListRowPresenter {
}
