/*
 * Renders the part of a drawable that lies under the movement area into a new bitmap, undoing the
 * gesture state's zoom so that the output is at the drawable's own scale. Returns null for a null
 * drawable or when the bitmap cannot be allocated.
 */
package com.alexvasilkov.gestures.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.utils.GravityUtils;

public class CropUtils {

    /**
     * Crops new bitmap from the given initial area and gestures state
     */
    public static Bitmap crop (Drawable d, State state, Settings settings) {
        if (d == null) return null;

        Bitmap bitmap = null;
        // The output size is the movement area divided by the zoom. For example, an 800x600 area
        // at zoom 2 gives a 400x300 bitmap.
        float scale = state.getZoom();
        int w = Math.round(settings.getMovementAreaW() / scale);
        int h = Math.round(settings.getMovementAreaH() / scale);

        Rect area = new Rect();
        GravityUtils.getMovementAreaPosition(settings, area);

        Matrix matrix = new Matrix();
        state.get(matrix);

        // Scaling by 1/zoom about the area's top-left corner cancels the zoom in the state matrix.
        // The translation then moves that corner to the bitmap origin (0,0).
        matrix.postScale(1f / scale, 1f / scale, area.left, area.top);
        matrix.postTranslate(-area.left, -area.top);

        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.concat(matrix);
            d.draw(canvas);
        } catch (OutOfMemoryError e) {
            // An allocation failure is reported as a null result rather than thrown.
            bitmap = null;
        }

        return bitmap;
    }

}
