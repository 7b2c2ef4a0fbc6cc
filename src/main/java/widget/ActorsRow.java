/*
 * A ListRow subtype that adds nothing but its own type; it is built exactly like a ListRow, from a
 * header and an adapter.
 */
package widget;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/** The cast row of the details screen (drawn by a ListRowPresenter). */
public class ActorsRow extends ListRow {
    public ActorsRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
