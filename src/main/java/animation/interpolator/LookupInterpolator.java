/*
 * Interpolates linearly between evenly spaced table samples; inputs at or past 0 and 1 return
 * exactly 0 and 1, and the table needs at least two values.
 */
package animation.interpolator;

import android.view.animation.Interpolator;

/** Base class for Interpolators that use a lookup table. */
abstract class LookupInterpolator implements Interpolator {
    private final float[] values;
    private final float step;

    protected LookupInterpolator(float[] values) {
        this.values = values;
        this.step = 1f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        } else if (input <= 0f) {
            return 0f;
        }

        // Capping at length - 2 keeps index + 1 valid; e.g. five samples give step 0.25, and input
        // 0.6 picks index 2 with fraction 0.4.
        int index = Math.min((int) ((input * (values.length - 1))),
                values.length - 2);
        float current = values[index];
        float next = values[index + 1];

        float beyondIndex = input - index * step;
        float relativeStep = beyondIndex / step;
        return current + relativeStep * (next - current);
    }
}
