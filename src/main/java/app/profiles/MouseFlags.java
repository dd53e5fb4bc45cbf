package app.profiles;

import app.session.DeviceIdentifier;

public class MouseFlags {
    /**
     * Get layout flags for the detected platform (based on reverse preference)
     *
     * @return 	int of flags
     */
    static public int getLayoutFlags(boolean reverse) {
        int ret=0;
        if (DeviceIdentifier.isMacResolved()) {
            ret=0x2000;
        }
        else {
            ret=0x1000;
        }
        if (reverse) {
            ret=ret|0x8000;
        }
        return ret;
    }

    /**
     * Get the opposite layout flags of getLayoutFlags (based on reverse preference)
     *
     * @return 	int of flags
     */
    static public int getInverseLayoutFlags(boolean reverse) {
        int ret=0;
        if (DeviceIdentifier.isMacResolved()) {
            ret=0x1000;
        }
        else {
            ret=0x2000;
        }
        if (reverse) {
            ret=ret|0x8000;
        }
        return ret;
    }

    /**
     * Get the fixed flag mask
     *
     * @return 	int of flags
     */
    static public int getFlagMask() {
        return 2048;
    }


}
