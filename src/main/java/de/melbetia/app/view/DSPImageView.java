/*
 * Shows portrait or square bitmaps in a wide box and fills the space around them with a color
 * sampled from the image. onMeasure lets the superclass measure first. When the drawable is at
 * least as tall as it is wide, it sets the height to 0.625 of the measured width and sets the
 * background to the color from getAverageColor1. That color is cached per drawable instance, so
 * sampling runs again only after a different drawable is set. Wider drawables keep the superclass
 * measurement.
 */
package de.melbetia.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class DSPImageView extends AppCompatImageView {

    /**
     * Cached result of getAverageColor1, valid only while the current drawable is the one held in
     * avgColorDrawable, compared by identity.
     */
    private int avgColor = 0;
    private Drawable avgColorDrawable = null;

    public DSPImageView(Context context) {
        super(context);
    }

    public DSPImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSPImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if (d != null) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();

            // Only portrait or square images get the fixed box; for example, a 300 by 400 drawable
            // in an 800 pixel wide view is measured as 800 by 500.
            if (h >= w) {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = getMeasuredWidth();
                int height = (int) (width * 0.625);

                // The color is computed once per drawable, so it is not sampled again on every
                // measure pass.
                if (avgColorDrawable != d) {
                    avgColor = getAverageColor1(getDrawable());
                    avgColorDrawable = d;
                }
                setBackgroundColor(avgColor);

                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Averages hue, saturation and value separately over columns x 0, 4, 8 and w-10, w-6, w-2,
     * taking every eighth row, then converts the means back to a color. Only pixels with alpha
     * above 200 and saturation of at least 0.1 count, so grey, white, black and transparent edge
     * pixels are ignored. The drawable must be a BitmapDrawable, or the cast throws.
     */
    public int getAverageColor1(Drawable drawable) {

        float hSum = 0;
        float sSum = 0;
        float vSum = 0;
        int count = 0;

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float[] hsv = new float[3];

        // Left edge
        for (int x = 0; x < 10; x = x + 4) {
            for (int y = 0; y < h; y = y + 8) {
                int pixel = bitmap.getPixel(x, y);
                Color.colorToHSV(pixel, hsv);
                if (Color.alpha(pixel) > 200) {
                    if (hsv[1] >= 0.1f) {
                        count++;
                        hSum += hsv[0];
                        sSum += hsv[1];
                        vSum += hsv[2];
                    }
                }
            }
        }

        // Right edge
        for (int x = w - 10; x < w; x = x + 4) {
            for (int y = 0; y < h; y = y + 8) {
                int pixel = bitmap.getPixel(x, y);
                Color.colorToHSV(pixel, hsv);
                if (Color.alpha(pixel) > 200) {
                    if (hsv[1] >= 0.1f) {
                        count++;
                        hSum += hsv[0];
                        sSum += hsv[1];
                        vSum += hsv[2];
                    }
                }
            }
        }

        float[] color = new float[3];
        color[0] = hSum / count;
        color[1] = sSum / count;
        color[2] = vSum / count;

        return Color.HSVToColor(color);
    }



    /**
     * Samples the whole bitmap on a grid spaced at one fortieth of each dimension, using the same
     * alpha and saturation filter. It divides each sum by a fixed 1600 instead of by the number of
     * samples kept.
     */
    public int getAverageColor(Drawable drawable) {

        float hSum = 0;
        float sSum = 0;
        float vSum = 0;

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float[] hsv = new float[3];

        // Step at least one pixel so small bitmaps don't loop forever
        int stepX = Math.max(1, w / 40);
        int stepY = Math.max(1, h / 40);

        for (int x = 0; x < w; x = x + stepX) {
            for (int y = 0; y < h; y = y + stepY) {
                int pixel = bitmap.getPixel(x, y);
                Color.colorToHSV(pixel, hsv);
                if (Color.alpha(pixel) > 200) {
                    if (hsv[1] >= 0.1f) {
                        hSum += hsv[0];
                        sSum += hsv[1];
                        vSum += hsv[2];
                    }
                }
            }
        }

        float[] color = new float[3];
        color[0] = hSum / 1600;
        color[1] = sSum / 1600;
        color[2] = vSum / 1600;

        return Color.HSVToColor(color);
    }
}
