/*
 * A ListRow under its own type that adds no behaviour: it holds a header item and the adapter
 * supplying the row's items.
 */
package widget;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * One category of an actor's videos (e.g. their shows or movies), presented by
 * presenter.CategoryRowPresenter.
 */
public class CategoryRow extends ListRow {

    public CategoryRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
