/*
 * Cursor-backed adapter drawing each row with the DebridCardPresenter given to its constructor; no
 * added behaviour.
 */
package widget;

import androidx.leanback.widget.CursorObjectAdapter;

import presenter.DebridCardPresenter;

/**
 * The debrid table's rows for the cloud screen, mapped by DebridCursorMapper.
 */
public class DebridAdapter extends CursorObjectAdapter {

    public DebridAdapter(DebridCardPresenter presenter) {
        super(presenter);
    }
}
