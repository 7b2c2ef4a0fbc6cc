/*
 * Swaps one episode slot's title text for its loaded thumbnail. It reads the fragment and the slot
 * index from the listener, shows the prepared bitmap and hides the title; any exception is
 * ignored.
 */
package app.syrevia.playet.ui;

import android.graphics.Bitmap;
import android.view.View;

import app.syrevia.playet.Utils;

class SetBitmapRunnable implements Runnable {
    final RowImageListener listener;
    final Bitmap bitmap;

    SetBitmapRunnable(RowImageListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            // The bitmap is passed through Utils.prepareBitmap before it is shown.
            listener.fragment.episodeThumbs[listener.index].setImageBitmap(
                    Utils.prepareBitmap(bitmap));
            listener.fragment.episodeThumbs[listener.index].setVisibility(
                    View.VISIBLE);
            // Hiding the title with GONE lets the thumbnail take its place in the slot.
            listener.fragment.episodeTitles[listener.index].setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }
}
