package app.profiles;

import android.content.Context;

/**
 * Device input manager shared by the screens: getInstance makes it active again, the session
 * list pauses it and the session screen disables it.
 */
public class DeviceInputManager {

    private static final DeviceInputManager instance = new DeviceInputManager();
    private boolean active = false;

    /**
     * The context is not used. Every call returns the single instance and sets it active.
     */
    public static DeviceInputManager getInstance(Context context) {
        instance.active = true;
        return instance;
    }

    public void pause() {
        active = false;
    }

    /**
     * Same effect as pause. Both only clear the active flag.
     */
    public void disable() {
        active = false;
    }
}
