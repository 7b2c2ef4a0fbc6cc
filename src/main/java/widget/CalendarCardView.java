/*
 * Builds one calendar row in code: a vertical layout holding a date header above a body, and the
 * body holding a title line and a detail line, all single-line white text. setItem fills the three
 * lines from a CalendarItem and removes the header when the item's airDate equals its groupDate.
 * The getters read the bound item and the header's state, so setItem must run before any of them;
 * until then item is null.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.syrevia.playet.R;
import app.syrevia.playet.ui.CalendarFragment;

import model.CalendarItem;

/**
 * A calendar row: a date header on the first row of each date, then the title and, for an
 * episode, its season and episode number with the air time. The selected row is highlighted.
 */
public class CalendarCardView extends LinearLayout {

    private final TextView header;
    private final TextView title;
    private final TextView detail;
    private CalendarItem item;

    public CalendarCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Eight density-independent pixels in screen pixels, rounded; at a density of 2.0 this is
        // 16, giving the header 32 px above and 8 px below.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        header = text(this, 18);
        header.setPadding(pad, 2 * pad, pad, pad / 2);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        StateListDrawable background = new StateListDrawable();
        // Only the selected state has a drawable, so in every other state the body has no
        // background; the highlight covers the body, not the header.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(getResources().getColor(R.color.calendar_selected, null)));
        body.setBackground(background);
        addView(body);
        title = text(body, 20);
        detail = text(body, 14);
    }

    /**
     * Each call appends to the parent, so the order of calls sets the order of the lines.
     */
    private static TextView text(LinearLayout parent, int sp) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(Color.WHITE);
        view.setSingleLine(true);
        parent.addView(view);
        return view;
    }

    public void setItem(CalendarItem item) {
        this.item = item;
        header.setText(CalendarFragment.formatAirDateLabel(item.airDate));
        // GONE rather than INVISIBLE, so a hidden header takes no space in the row.
        header.setVisibility(item.airDate.equals(item.groupDate) ? GONE : VISIBLE);
        title.setText(item.title);
        // Only a videoType of "tv" gets the episode prefix: season 1, episode 5 gives "S01E05  "
        // before the air time, while any other type shows the air time alone.
        String episode = item.videoType.equals("tv")
                ? String.format(Locale.US, "S%02dE%02d  ", item.seasonNumber, item.episodeNumber) : "";
        detail.setText(episode + item.airTime);
    }

    public CalendarItem getItem() {
        return item;
    }

    public String getAirDate() {
        return item.airDate;
    }

    public boolean getIsHeaderHidden() {
        return header.getVisibility() != VISIBLE;
    }

    /**
     * Reads the laid-out height, which is 0 until the row has been through layout.
     */
    public int getHeaderHeight() {
        return header.getHeight();
    }

    public String getVideoType() {
        return item.videoType;
    }

    public String getTmdbId() {
        return item.videoId;
    }

    public int getSeasonNumber() {
        return item.seasonNumber;
    }

    public int getEpisodeNumber() {
        return item.episodeNumber;
    }
}
