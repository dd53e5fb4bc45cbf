/*
 * Connects the platform's primary clip with the remote session's clipboard through one shared
 * instance that registers itself with the clipboard service. Local text changes go to the added
 * listeners. Remote text goes onto the clip through setClipboardData. That text is kept in
 * remoteData so that the change callback it causes is dropped rather than sent back.
 */
package app.profiles;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reports changes of the local primary clip to its listeners and sets the clip for the remote side;
 * a clip set through setClipboardData is not reported back.
 */
public class ClipboardSync implements ClipboardManager.OnPrimaryClipChangedListener {
    public interface ClipboardListener {
        void onClipboardChanged(String data);
    }

    private static ClipboardSync instance;

    private final Context context;
    private final ClipboardManager clipboard;
    /**
     * A copy-on-write set stores a listener added twice only once, and the loop in
     * onPrimaryClipChanged walks a snapshot, so a listener may remove itself while it is being
     * called.
     */
    private final Set<ClipboardListener> listeners = new CopyOnWriteArraySet<>();
    private String remoteData;

    private ClipboardSync(Context context) {
        this.context = context;
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
    }

    public static synchronized ClipboardSync getInstance(Context context) {
        // A new instance is made when none exists or when the caller's application context is not
        // the one the current instance holds.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ClipboardSync(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(ClipboardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ClipboardListener listener) {
        listeners.remove(listener);
    }

    public void setClipboardData(String data) {
        remoteData = data;
        clipboard.setPrimaryClip(ClipData.newPlainText("rdp-clipboard", data));
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        String data = clip.getItemAt(0).coerceToText(context).toString();
        // The callback for a clip set from the remote side carries that same text. Clearing
        // remoteData lets a later local copy of the same text through to the listeners.
        if (data.equals(remoteData)) {
            remoteData = null;
            return;
        }
        for (ClipboardListener listener : listeners) {
            listener.onClipboardChanged(data);
        }
    }
}
