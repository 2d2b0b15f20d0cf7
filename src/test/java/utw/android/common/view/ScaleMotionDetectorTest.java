/*
 * Drives ScaleMotionDetector with synthetic two-pointer events and checks the per-axis factors,
 * focus and span it reports. The listener accepts every move and copies the factors into an array
 * during onScale, so each check sees one move measured from the move before it.
 */
package utw.android.common.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pinch zoom's detector: each axis has its own span and factor. */
@RunWith(RobolectricTestRunner.class)
public class ScaleMotionDetectorTest {
    public static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        // Builds an event at time 0 whose pointer ids 0 and 1 match their indexes, with precision
        // 1 on both axes and zero for meta state, buttons, device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadAlongOneAxisScalesOnlyThatAxis() {
        final float[] factors = new float[2];
        ScaleMotionDetector detector = new ScaleMotionDetector(RuntimeEnvironment.getApplication(),
                new ScaleMotionDetector.OnScaleMotionListener() {
                    public boolean onScaleBegin(ScaleMotionDetector d, MotionEvent e) {
                        return true;
                    }

                    public boolean onScale(ScaleMotionDetector d, MotionEvent e) {
                        factors[0] = d.getScaleFactorX();
                        factors[1] = d.getScaleFactorY();
                        return true;
                    }

                    public void onScaleEnd(ScaleMotionDetector d, MotionEvent e) {
                    }
                });
        // The second finger goes down (pointer index 1 in the action), giving spans of X 100 and Y
        // 10; that is above the default minimum of 0, so the pinch begins with these spans as its
        // baseline.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 50, 200, 60));
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 50, 250, 60));
        // The X span grows from 100 to 200 for a factor of 2.0, the Y span stays 10 for 1.0, and
        // the focus X is (50+250)/2.
        assertEquals(2.0f, factors[0], 1e-6);
        assertEquals(1.0f, factors[1], 1e-6);
        assertEquals(150f, detector.getFocusX(), 1e-6);
        assertEquals(200f, detector.getSpanX(), 1e-6);
        // the next move is measured from the one the listener took
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 50, 250, 80));
        // The baseline is now 200 by 10: X stays 200 for 1.0, and Y grows from 10 to 30 for 3.0.
        assertEquals(1.0f, factors[0], 1e-6);
        assertEquals(3.0f, factors[1], 1e-6);
    }
}
