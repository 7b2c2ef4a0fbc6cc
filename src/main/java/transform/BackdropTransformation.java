/*
 * A Glide transformation that copies the source at its own size onto a pooled bitmap, ignoring the
 * requested output size, and paints two black-to-transparent gradients over it. Equality, the hash
 * and the disk cache key depend only on the class. Every instance therefore counts as the same
 * transformation, and Glide can reuse cached results.
 */
package transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Fades a backdrop into black towards its left and bottom edges, where the details header text
 * lies over it, so the text stays readable.
 */
public class BackdropTransformation extends BitmapTransformation {

    private static final byte[] ID = "transform.BackdropTransformation".getBytes();

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int w = source.getWidth(), h = source.getHeight();
        Bitmap out = pool.get(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint();
        // The left fade is solid black at x = 0 and transparent by 60% of the width; CLAMP keeps
        // the rest clear. On a backdrop 1000 pixels wide, the fade ends at x = 600.
        paint.setShader(new LinearGradient(0, 0, w * 0.6f, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // The bottom fade runs from black at the bottom edge to transparent at half the height,
        // drawn over the left fade.
        paint.setShader(new LinearGradient(0, h, 0, h * 0.5f, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        return out;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackdropTransformation;
    }

    @Override
    public int hashCode() {
        return BackdropTransformation.class.hashCode();
    }
}
