/*
 * Gives callers one saveLayerAlpha signature across API levels, and declares a callback for code
 * that draws into a supplied Canvas.
 */
package app.drawing;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasCompat {

    public static int saveLayerCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Above API 21 the overload without flags is used, and older levels pass ALL_SAVE_FLAG.
        // Either way, the result is the save count to hand to restoreToCount.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        } else {
            //noinspection deprecation
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }

    public interface DrawCallback {
        void onDraw(Canvas c);
    }

}
