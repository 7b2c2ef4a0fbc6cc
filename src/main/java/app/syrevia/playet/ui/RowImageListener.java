/*
 * Glide listener for one slot of the episode chooser. It holds the fragment and the slot index. On
 * a loaded thumbnail it posts SetBitmapRunnable to that slot's thumb view; on a failed load it
 * posts ShowTextRunnable; either way it returns false, so Glide goes on as usual.
 */
package app.syrevia.playet.ui;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.RequestListener;

import android.graphics.Bitmap;

import com.bumptech.glide.request.target.Target;

class RowImageListener implements RequestListener<Bitmap> {
    final MainFragment fragment;
    /**
     * Slot number from showEpisodes. It must be a valid index into episodeThumbs and
     * episodeTitles, from 0 to 3.
     */
    final int index;

    RowImageListener(MainFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public boolean onResourceReady(
            Bitmap bitmap,
            Object model,
            Target target,
            DataSource dataSource,
            boolean isFirstResource) {
        // The view's queue runs the swap on the UI thread, whatever thread Glide calls this from.
        fragment.episodeThumbs[index].post(new SetBitmapRunnable(this, bitmap));
        return false;
    }

    @Override
    public boolean onLoadFailed(
            com.bumptech.glide.load.engine.GlideException q, Object model, Target target,
            boolean isFirstResource) {
        // A failed load posts a runnable that brings back the slot's title text and hides the
        // thumbnail.
        fragment.episodeThumbs[index].post(new ShowTextRunnable(this));
        return false;
    }
}
