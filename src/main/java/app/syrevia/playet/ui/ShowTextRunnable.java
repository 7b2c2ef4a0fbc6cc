/*
 * Reverse of SetBitmapRunnable: hides the slot's thumbnail and shows its title text again,
 * ignoring any exception.
 */
package app.syrevia.playet.ui;

import android.view.View;

class ShowTextRunnable implements Runnable {
    final RowImageListener listener;

    ShowTextRunnable(RowImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.fragment.episodeThumbs[listener.index].setVisibility(View.GONE);
            listener.fragment.episodeTitles[listener.index].setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }
}
