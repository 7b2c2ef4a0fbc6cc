/*
 * Cursor-backed adapter whose rows are drawn by the CalendarCardPresenter given to its
 * constructor.
 */
package widget;

import androidx.leanback.widget.CursorObjectAdapter;

import presenter.CalendarCardPresenter;

/**
 * The calendar rows, shown as calendar cards.
 */
public class CalendarCursorAdapter extends CursorObjectAdapter {

    public CalendarCursorAdapter(CalendarCardPresenter presenter) {
        super(presenter);
    }
}
