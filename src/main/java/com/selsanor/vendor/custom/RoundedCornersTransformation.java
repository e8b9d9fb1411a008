/*
 * Picasso transformation that repaints the source through a clamped shader into a same-sized ARGB
 * bitmap, filling only a rounded rectangle.
 */
package com.selsanor.vendor.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Draws the bitmap with rounded corners of the given radius, inset by margin pixels on every side;
 * the corners and the margin are transparent.
 */
public class RoundedCornersTransformation implements Transformation {

    private int radius;
    private int margin;

    public RoundedCornersTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The shader is not offset, so the margin crops rather than shrinks the image. For a
        // 100x80 source with margin 4, source pixels 4..96 by 4..76 are kept in place.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);

        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Both parameters are in the key so that differently configured instances are cached
        // separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
