/*
 * Feeds a synthetic one-finger swipe to the legacy gesture implementation and checks that its
 * listener's onFling is called.
 */
package app.profiles;

import static org.junit.Assert.assertTrue;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gesture detection used on devices before Android 4.2. */
@RunWith(RobolectricTestRunner.class)
public class GestureHelperTest {
    @Test
    public void aQuickSwipeIsAFling() {
        boolean[] flung = new boolean[1];
        GestureHelper.LegacyGestureImpl detector = new GestureHelper.LegacyGestureImpl(RuntimeEnvironment.getApplication(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        flung[0] = true;
                        return true;
                    }
                }, null);
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Five moves, 10 ms apart, each go 100 px further down and end at y 600 after 50 ms. That
        // is about 10000 px per second, far above the platform's minimum fling velocity.
        for (int t = 10; t <= 50; t += 10) {
            detector.onTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, 100, 100 + 10 * t, 0));
        }
        // The up event repeats the last position and time, so the velocity comes from the moves
        // alone.
        detector.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(flung[0]);
    }
}
