package app.profiles;

import com.symbol.remotedesktop.GlobalApp;

/**
 * Looks up the app's string resources for messages built outside an activity.
 */
public class ErrorStrings {
    /**
     * Needs GlobalApp.onCreate to have run. Before that getAppContext is null and this throws a
     * NullPointerException.
     */
    public static String get(int resId) {
        return GlobalApp.getAppContext().getString(resId);
    }
}
