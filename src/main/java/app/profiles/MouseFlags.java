package app.profiles;

import app.session.DeviceIdentifier;

/**
 * Builds the int button flags used for pointer input.
 */
public class MouseFlags {
    /**
     * Get the button flags for the primary pointer, with the down flag while pressed
     *
     * @return 	int of flags
     */
    static public int getPrimaryButtonFlags(boolean down) {
        int ret=0;
        // When isMacResolved() is true, primary and secondary swap values: primary 0x2000 and
        // secondary 0x1000.
        if (DeviceIdentifier.isMacResolved()) {
            ret=0x2000;
        }
        else {
            ret=0x1000;
        }
        if (down) {
            // Example: primary pressed off a Mac gives 0x1000 | 0x8000 = 0x9000.
            ret=ret|0x8000;
        }
        return ret;
    }

    /**
     * Get the button flags for the secondary pointer, with the down flag while pressed
     *
     * @return 	int of flags
     */
    static public int getSecondaryButtonFlags(boolean down) {
        int ret=0;
        if (DeviceIdentifier.isMacResolved()) {
            ret=0x1000;
        }
        else {
            ret=0x2000;
        }
        if (down) {
            ret=ret|0x8000;
        }
        return ret;
    }

    /**
     * Get the pointer move flag
     *
     * @return 	int of flags
     */
    static public int getMoveFlags() {
        return 2048;
    }


}
