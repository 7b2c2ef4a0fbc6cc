package app.syrevia.playet.ui;

import I1.a_2;

import a2.g_2;

import android.graphics.Bitmap;

import b2.i_2;

/**
 * Glide listener for episode slot index. Both outcomes are posted to that slot's thumb view, so
 * the swap between thumbnail and title runs on the UI thread.
 */
class RowImageListener implements g_2 {
    final MainFragment fragment;
    final int index;

    RowImageListener(MainFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    public boolean a(
            Bitmap bitmap,
            Object model,
            i_2 target,
            a_2 dataSource,
            boolean isFirstResource) {
        fragment.episodeThumbs[index].post(new SetBitmapRunnable(this, bitmap));
        return false;
    }

    @Override
    public boolean c(
            Object resource,
            Object model,
            i_2 target,
            a_2 dataSource,
            boolean isFirstResource) {
        return a((Bitmap) resource, model, target, dataSource, isFirstResource);
    }

    @Override
    public boolean f(
            K1.q_2 q, Object model, i_2 target,
            boolean isFirstResource) {
        fragment.episodeThumbs[index].post(new ShowTextRunnable(this));
        return false;
    }
}
