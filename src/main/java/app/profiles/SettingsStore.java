package app.profiles;

import android.view.KeyEvent;

/**
 * The IMEDisplay hot key of a session: the key (its Android key code, as a number or a KEYCODE_
 * name) that shows or hides the on-screen keyboard, with the Ctrl and Alt state it needs.
 */
public class SettingsStore {
    private boolean enable = false;
    private boolean ctrl = false;
    private boolean alt = false;
    private String text = "";

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
    }

    public void setAlt(boolean alt) {
        this.alt = alt;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** True when the hot key is enabled and keyCode with this Ctrl and Alt state is it. */
    public boolean matches(int keyCode, boolean ctrl, boolean alt) {
        // The text is trimmed first. Ctrl and Alt must equal the stored state, so an extra held
        // Alt makes the hot key not match.
        return enable && this.ctrl == ctrl && this.alt == alt
                && keyCode == KeyEvent.keyCodeFromString(text.trim());
    }
}
