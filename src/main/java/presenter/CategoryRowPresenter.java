/*
 * A plain ListRowPresenter whose only change is turning off the select effect in its constructor,
 * so unselected rows keep full brightness.
 */
package presenter;

import androidx.leanback.widget.ListRowPresenter;

/**
 * A category row of the actor screen (widget.CategoryRow). Rows are not dimmed when unselected,
 * as only about one and a half rows show under the actor's header.
 */
public class CategoryRowPresenter extends ListRowPresenter {

    public CategoryRowPresenter() {
        setSelectEffectEnabled(false);
    }
}
