package broker;

import android.content.Context;

/**
 * Session broker client as far as the session screen uses it: it calls connect and continues
 * without a broker.
 */
public class SessionBroker {

    /** Broker state callbacks; the session screen implements none. */
    public interface SessionStateListener {
    }

    /**
     * Does nothing and calls no listener method, so the caller goes on at once.
     */
    public static void connect(Context context, SessionStateListener listener) {
    }
}
