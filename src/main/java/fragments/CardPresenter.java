package fragments;

import androidx.leanback.widget.RowHeaderPresenter;

/**
 * Presenter of MainFragment's headers (one per page row).
 */
public class CardPresenter extends RowHeaderPresenter {
}
