/*
 * Checks on a real 10×10 bitmap canvas that CanvasCompat.saveLayerCompat pushes exactly one save
 * level and returns a count that restoreToCount takes back to the starting depth.
 */
package app.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasCompatTest {

    @Test
    public void savedLayerIsRestoredByTheReturnedCount() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int before = canvas.getSaveCount();

        int count = CanvasCompat.saveLayerCompat(canvas, 0, 0, 10, 10, 128);

        assertEquals(before + 1, canvas.getSaveCount());
        // Restoring to the returned count must pop the layer, so the count has to equal the depth
        // before the layer was saved.
        canvas.restoreToCount(count);
        assertEquals(before, canvas.getSaveCount());
    }
}
