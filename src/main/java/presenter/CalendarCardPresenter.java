/*
 * Each card gets a focus listener when it is created. The listener reads the card's current item
 * when focus arrives, so it still works after the card is recycled for another row. askedFor
 * remembers the last row already requested: focusing that row again sends nothing, but a new last
 * row that appears after more rows load asks again.
 */
package presenter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.syrevia.playet.data.CalendarBuilderService;

import androidx.leanback.widget.Presenter;

import model.CalendarItem;

import widget.CalendarCardView;

/**
 * Shows calendar rows as CalendarCardViews. When the last row gets focus, it asks
 * CalendarBuilderService for more rows of its calendar type ("getMore"), once per last row.
 */
public class CalendarCardPresenter extends Presenter {

    private final int calendarType;
    private View.OnLongClickListener longClickListener;
    /**
     * Shared by every card of this presenter and compared by identity, not by content.
     */
    private CalendarItem askedFor;

    public CalendarCardPresenter(int calendarType) {
        this.calendarType = calendarType;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        CalendarCardView card = new CalendarCardView(parent.getContext());
        // The listener is read when the card is created, so setOnLongClickListener must be called
        // before the first card is made.
        card.setOnLongClickListener(longClickListener);
        card.setOnFocusChangeListener((view, hasFocus) -> {
            CalendarItem item = ((CalendarCardView) view).getItem();
            // item is null before the card's first bind, so that focus is ignored.
            if (hasFocus && item != null && item.last && item != askedFor) {
                askedFor = item;
                Context context = view.getContext();
                // The request carries this presenter's calendar type, so each calendar asks only
                // for its own rows.
                context.startService(new Intent(context, CalendarBuilderService.class)
                        .putExtra("calendarType", calendarType).putExtra("getMore", true));
            }
        });
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((CalendarCardView) viewHolder.view).setItem((CalendarItem) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
