/*
 * Binds one debrid entry to an inflated row layout whose child views are looked up by id on every
 * bind. bind sets the name, an info line and two status lines, choosing each status view's
 * visibility from linkType and displayType, and then clears the activated mark. setFocused and
 * resetFocus both drive that activated state.
 */
package widget;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.syrevia.playet.R;

import model.DebridItem;

/**
 * One row of the debrid cloud list: the name, the size (or progress while downloading) and a
 * status view. A "Download" row's status is debrid_item_status and a "Folder" row's is
 * debrid_folder_status; moving focus onto it and clicking asks to delete the row. "Item" rows,
 * and a folder's own row heading its folder view (displayType 2), have no status view.
 */
public class DebridItemView extends LinearLayout {

    private DebridItem debrid;

    public DebridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebridItem getDebrid() {
        return debrid;
    }

    public void bind(DebridItem item, int displayType) {
        debrid = item;
        // A null linkType becomes empty, which matches no type, so both status views end up
        // hidden.
        String type = item.linkType != null ? item.linkType : "";
        // Only a Folder row shown with displayType 2 is a header: it shows its size even while
        // progress is under 100, whereas any other row shows, for example, "40%" until progress
        // reaches 100 and its size after that.
        boolean header = displayType == 2 && type.equals("Folder");
        ((TextView) findViewById(R.id.debrid_item_name)).setText(item.name);
        ((TextView) findViewById(R.id.debrid_item_info)).setText(item.progress < 100 && !header
                ? item.progress + "%" : Formatter.formatShortFileSize(getContext(), item.size));
        TextView itemStatus = findViewById(R.id.debrid_item_status);
        TextView folderStatus = findViewById(R.id.debrid_folder_status);
        itemStatus.setText(item.status);
        folderStatus.setText(item.status);
        itemStatus.setVisibility(type.equals("Download") ? VISIBLE : GONE);
        folderStatus.setVisibility(type.equals("Folder") && !header ? VISIBLE : GONE);
        // Every bind starts unmarked, so a reused view does not carry over the mark of the entry
        // it showed before.
        setFocused(false);
    }

    /**
     * Marks the row as the selected one of the list.
     */
    public void setFocused(boolean focused) {
        setActivated(focused);
    }

    /**
     * Moves focus off the status views and unmarks the row.
     */
    public void resetFocus() {
        View focused = findFocus();
        // Only a descendant's focus is cleared; if the row itself holds focus, it keeps it.
        if (focused != null && focused != this) {
            focused.clearFocus();
        }
        setFocused(false);
    }
}
