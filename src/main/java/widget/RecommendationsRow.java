/*
 * A ListRow under its own type with no added behaviour, holding a header item and the adapter of
 * the row's items.
 */
package widget;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/** The similar-titles row of the details screen (drawn by a ListRowPresenter). */
public class RecommendationsRow extends ListRow {
    public RecommendationsRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
