/*
 * Checks linear interpolation over a three-value table: 0.25 lies halfway to 0.5, 0.75 lies
 * halfway between 0.5 and 0.6, and inputs below 0 or above 1 give exactly 0 and 1.
 */
package animation.interpolator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LookupInterpolatorTest {

    @Test
    public void interpolatesBetweenPointsAndClamps() {
        LookupInterpolator interpolator = new LookupInterpolator(new float[] {0f, 0.5f, 0.6f}) {};
        assertEquals(0.25f, interpolator.getInterpolation(0.25f), 1e-6f);
        assertEquals(0.55f, interpolator.getInterpolation(0.75f), 1e-6f);
        assertEquals(0f, interpolator.getInterpolation(-1f), 0f);
        assertEquals(1f, interpolator.getInterpolation(2f), 0f);
    }
}
