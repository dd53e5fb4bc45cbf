/*
 * Drives an on-screen Android keyboard for a remote session and turns its key presses into remote
 * key events through the session activity. initKeyboards loads each layout from XML and records
 * the Shift, Alt, Ctrl and AltGr keys of most layouts, so their lit state can be set later. onKey
 * either switches the layout mode, toggles a latched modifier or passes the code to sendKeyEvent.
 * sendKeyEvent picks a lookup table by keyboardMode, sends the key and then clears the one-shot
 * modifiers. refreshKeyboard puts the layout for currentMode and shiftState on the view, and it
 * must run after a mode or shift change so the update methods light the right keys.
 */
package com.welnenia.freerdpcore.presentation;

import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.view.Display;

import com.symbol.remotedesktop.GlobalApp;
import com.symbol.remotedesktop.R;

import java.util.Arrays;
import java.util.List;

import app.profiles.KeyMapLoader;
import app.profiles.KeyTables;

/**
 * Acts as the view's OnKeyboardActionListener, and refreshKeyboard registers it again each time it
 * swaps the layout. The update methods find the active layout by comparing the view's keyboard
 * reference against the layout fields, so a layout not held in a field is never matched.
 */
public class VirtualKeyboardHandler implements KeyboardView.OnKeyboardActionListener {

    /**
     * Owner activity; it supplies the keyboard view, the system services and the send methods that
     * the key paths end in.
     */
    private final SessionActivity sessionActivity;
    /**
     * Key references found by initKeyboards inside one given layout. Setting a key's on flag
     * changes how only that layout draws it, so each layout keeps its own set. A field stays null
     * when the layout's XML has no key with the matching code, and setAltKeyOn and the other
     * setters then do nothing for it.
     */
    private Keyboard.Key qwertySpCtrlKey;
    private Keyboard.Key qwertySpAltGrKey;
    private Keyboard.Key qwertySpShiftedShiftKey;
    private Keyboard.Key qwertySpShiftedAltKey;
    private Keyboard.Key qwertySpShiftedCtrlKey;
    private Keyboard.Key qwertySpShiftedAltGrKey;
    private Keyboard.Key qwertyDeShiftKey;
    private Keyboard.Key qwertyDeAltKey;
    private Keyboard.Key qwertyDeCtrlKey;
    private Keyboard.Key qwertyDeAltGrKey;
    private Keyboard.Key qwertyDeShiftedShiftKey;
    private Keyboard.Key qwertyDeShiftedAltKey;
    private Keyboard.Key qwertyDeShiftedCtrlKey;
    private Keyboard.Key qwertyDeShiftedAltGrKey;
    /**
     * The key with code -22 in the qwertySp AltGr layer, which is the only modifier key recorded
     * for that layout; updateAltGrKeys lights it while AltGr is latched.
     */
    private android.inputmethodservice.Keyboard.Key qwertySpAltGrLayerKey;

    private android.inputmethodservice.Keyboard.Key qwertyDeAltGrLayerKey;

    /**
     * Found through getModifierKeys rather than getKeys, unlike the other layouts, so only keys
     * that the XML marks as modifiers are considered.
     */
    private android.inputmethodservice.Keyboard.Key symbolsShiftKey;
    private Keyboard.Key symbolsShiftedShiftKey;
    private Keyboard.Key specialKeysShiftKey;
    private android.inputmethodservice.Keyboard.Key specialKeysCtrlKey;
    private android.inputmethodservice.Keyboard.Key specialKeysAltKey;
    private android.inputmethodservice.Keyboard.Key specialKeysShiftedShiftKey;
    private android.inputmethodservice.Keyboard.Key specialKeysShiftedCtrlKey;
    private Keyboard.Key specialKeysShiftedAltKey;
    private Keyboard.Key fnKeypadLayoutShiftKey;
    private Keyboard.Key fnKeypadLayoutAltKey;
    private Keyboard.Key qwertyShiftKey;
    private Keyboard.Key fnKeypadLayoutCtrlKey;
    private Keyboard.Key qwertyAltKey;

    /**
     * Fetched the first time a click must be played, then reused.
     */
    private AudioManager audioManager = null;
    /**
     * The layout fields are filled lazily by initKeyboards, which skips any field that is not
     * null; resetKeyboards nulls them to force a reload.
     */
    private Keyboard qwertyKeyboard = null;
    private Keyboard qwertyShiftedKeyboard = null;
    private Keyboard symbolsKeyboard = null;
    private Keyboard symbolsShiftedKeyboard = null;
    private Keyboard fnQwertyKeyboard = null;
    private Keyboard fnQwertyShiftedKeyboard = null;
    private Keyboard numQwertyKeyboard = null;
    private Keyboard numQwertyShiftedKeyboard = null;
    private Keyboard keypadKeyboard = null;
    private Keyboard fnKeypadKeyboard = null;
    private Keyboard specialKeysKeyboard = null;
    private Keyboard specialKeysShiftedKeyboard = null;

    /**
     * Loaded without a key scan, like the two keypad layouts, so it has no tracked modifier keys
     * and the update methods leave it alone.
     */
    private Keyboard cursorKeyboard = null;

    private Keyboard azertyKeyboard = null;
    private Keyboard azertyShiftedKeyboard = null;

    private Keyboard qwertySpKeyboard = null;
    private Keyboard qwertySpShiftedKeyboard = null;
    /**
     * Shown instead of the two qwertySp layouts while AltGr is latched in mode 7.
     */
    private Keyboard qwertySpAltGrKeyboard = null;

    private Keyboard qwertyDeKeyboard = null;
    private Keyboard qwertyDeShiftedKeyboard = null;
    /**
     * Shown instead of the two qwertyDe layouts while AltGr is latched in mode 8.
     */
    private Keyboard qwertyDeAltGrKeyboard = null;

    /**
     * Layout for mode 5. Code -18 in onKey, and setMode with any mode other than 12, make 5 the
     * locked mode.
     */
    private Keyboard fnKeypadLayoutKeyboard = null;
    private Keyboard fnKeypadShiftedLayoutKeyboard = null;

    // Fn
    private Keyboard.Key fnQwertyShiftKey;
    private Keyboard.Key fnQwertyAltKey;
    private Keyboard.Key fnQwertyCtrlKey;
    private Keyboard.Key fnQwertyShiftShiftKey;
    private Keyboard.Key fnQwertyShiftAltKey;
    private Keyboard.Key fnQwertyShiftCtrlKey;
    private Keyboard.Key numQwertyShiftKey; // num_qwerty keyboard SHIFT key
    private Keyboard.Key numQwertyAltKey;
    private Keyboard.Key numQwertyCtrlKey;
    private Keyboard.Key numQwertyShiftedShiftKey; // num_qwerty_shift keyboard SHIFT key
    private Keyboard.Key numQwertyShiftedAltKey;
    private Keyboard.Key numQwertyShiftedCtrlKey;

    private Keyboard.Key fnKeypadShiftedLayoutShiftKey;
    private Keyboard.Key qwertyCtrlKey;
    private Keyboard.Key fnKeypadShiftedLayoutAltKey;

    private Keyboard.Key azertyShiftKey; // azerty keyboard SHIFT key
    private Keyboard.Key qwertyShiftedShiftKey;
    private Keyboard.Key azertyAltKey;    // azerty keyboard ALT key
    private Keyboard.Key azertyCtrlKey; // azerty keyboard CTRL key
    private Keyboard.Key azertyShiftedShiftKey;
    private Keyboard.Key azertyShiftedAltKey;    // azerty_shift keyboard ALT key
    private Keyboard.Key azertyShiftedCtrlKey; // azerty_shift keyboard CTRL key

    private Keyboard.Key fnKeypadShiftedLayoutCtrlKey;
    private Keyboard.Key qwertyShiftedCtrlKey;
    private Keyboard.Key qwertyShiftedAltKey;
    private android.inputmethodservice.Keyboard.Key qwertySpShiftKey;    // qwerty_sp keyboard SHIFT
    private android.inputmethodservice.Keyboard.Key qwertySpAltKey;        // qwerty_sp keyboard ALT key

    /**
     * Selects the lookup table in sendKeyEvent: 6, 7 and 8 pick getAzertyValue, getSpanishValue
     * and getGermanValue, and any other value picks getUsValue. Only setMode changes it, so moving
     * to symbols or a keypad through onKey keeps the table chosen by the last setMode.
     */
    private int keyboardMode = 0;
    /**
     * The layout mode currently shown, read by refreshKeyboard, and changed by the mode keys in
     * onKey. The values -20 and -21 have no case in refreshKeyboard and show the default qwerty
     * layouts.
     */
    private int currentMode = 0;
    /**
     * The mode that code -12 returns to. Most mode keys store the old currentMode here first; -16
     * and -19 do not, and -8 keeps the stored value when it leaves mode 10.
     */
    private int previousMode = 0;
    /**
     * The mode restored by code -19. It starts at 12 and is set to 12 or 5 by setMode, -15 and
     * -18.
     */
    private int lockedMode = 12;

    /**
     * 0 is off, 1 shifts only the next character key, and 2 locks shift. onKey cycles it, and the
     * default key path drops 1 back to 0.
     */
    private int shiftState = 0;
    /**
     * Latched modifiers apply to the next key sent and are cleared after it. Alt and Ctrl never
     * stay latched together, and latching or unlatching AltGr clears both of them.
     */
    private boolean altLatched = false;
    private boolean ctrlLatched = false;
    private boolean altGrLatched = false;
    /**
     * Reassigned by findViewById on each refreshKeyboard. It must be non-null before any update
     * method or refreshKeyboard runs, because they call getKeyboard and setKeyboard on it without
     * a check.
     */
    private ERDPKeyboardView keyboardView = null;

    /**
     * The activity's layout must already contain R.id.keyboard. The view's keyboard is not set
     * here, so setMode or refreshKeyboard has to run before the update methods can match a layout.
     */
    public VirtualKeyboardHandler(SessionActivity sessionActivity ) {
        this.sessionActivity = sessionActivity;
        keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
        initKeyboards();
    }

    /**
     * Each layout is loaded only when its field is null, so the constructor loads all of them and
     * resetKeyboards reloads the ones it nulls. For most layouts the key list is scanned and keys
     * are recorded by first code: KEYCODE_SHIFT, -10 and -11, plus -22 in the qwertySp and
     * qwertyDe layouts. These are the same codes that onKey handles as the Shift, Alt, Ctrl and
     * AltGr toggles. If a layout has two keys with the same code, the later key wins.
     */
    private void initKeyboards() {


        Display display = sessionActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (symbolsKeyboard == null) {
            symbolsKeyboard = new Keyboard(sessionActivity, R.xml.symbols);
            List<Keyboard.Key> modifierKeys = symbolsKeyboard.getModifierKeys();
            if (modifierKeys != null) {
                for (int i = 0; i < modifierKeys.size(); i++) {
                    // Reads codes[0] of each key, so every key in the XML needs at least one code.
                    if (modifierKeys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        symbolsShiftKey = modifierKeys.get(i);
                    }
                }
            }
        }

        if (symbolsShiftedKeyboard == null) {
            symbolsShiftedKeyboard = new Keyboard(sessionActivity, R.xml.symbols_shift);
            List<Keyboard.Key> modifierKeys = symbolsShiftedKeyboard.getModifierKeys();
            if (modifierKeys != null) {
                for (int i = 0; i < modifierKeys.size(); i++) {
                    if (modifierKeys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        symbolsShiftedShiftKey = modifierKeys.get(i);
                    }
                }
            }
        }

        if (fnQwertyKeyboard == null) {
            fnQwertyKeyboard = new Keyboard(sessionActivity, R.xml.fn_qwerty);
            List<Keyboard.Key> keys = fnQwertyKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        fnQwertyShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        fnQwertyAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        fnQwertyCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (fnQwertyShiftedKeyboard == null) {
            // When isLegacyDevice is true a different XML is loaded into the same field; all later
            // code treats the two variants alike.
            if (SessionActivity.isLegacyDevice()) {
                fnQwertyShiftedKeyboard = new Keyboard(sessionActivity, R.xml.fn_qwerty_tab_shift);
            } else
                fnQwertyShiftedKeyboard = new Keyboard(sessionActivity, R.xml.fn_qwerty_shift);
            List<Keyboard.Key> keys = fnQwertyShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        fnQwertyShiftShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        fnQwertyShiftAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        fnQwertyShiftCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (numQwertyKeyboard == null) {
            numQwertyKeyboard = new Keyboard(sessionActivity, R.xml.num_qwerty);
            List<Keyboard.Key> keys = numQwertyKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        numQwertyShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        numQwertyAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        numQwertyCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (numQwertyShiftedKeyboard == null) {
            numQwertyShiftedKeyboard = new Keyboard(sessionActivity, R.xml.num_qwerty_shift);
            List<Keyboard.Key> keys = numQwertyShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        numQwertyShiftedShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        numQwertyShiftedAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        numQwertyShiftedCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertyKeyboard == null) {
            qwertyKeyboard = new Keyboard(sessionActivity, R.xml.qwerty);
            List<Keyboard.Key> keys = qwertyKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        qwertyShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        qwertyAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        qwertyCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertyShiftedKeyboard == null) {
            qwertyShiftedKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_shift);
            List<Keyboard.Key> keys = qwertyShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        qwertyShiftedShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        qwertyShiftedAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        qwertyShiftedCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertySpKeyboard == null) {
            qwertySpKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_sp);
            List<Keyboard.Key> keys = qwertySpKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        qwertySpShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        qwertySpAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        qwertySpCtrlKey = keys.get(i);
                    }
                    // -22 is the code onKey uses to toggle AltGr; only the qwertySp and qwertyDe
                    // layouts are scanned for it.
                    if (keys.get(i).codes[0] == -22) {
                        qwertySpAltGrKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertySpShiftedKeyboard == null) {
            qwertySpShiftedKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_sp_shift);
            List<Keyboard.Key> keys = qwertySpShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        qwertySpShiftedShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        qwertySpShiftedAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        qwertySpShiftedCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -22) {
                        qwertySpShiftedAltGrKey = keys.get(i);
                    }
                }
            }
        }

        // The AltGr layer is scanned only for its -22 key, so Shift, Alt and Ctrl have no lit
        // state while this layer is shown.
        if (qwertySpAltGrKeyboard == null) {
            qwertySpAltGrKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_sp_altgr);
            List<Keyboard.Key> keys = qwertySpAltGrKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == -22) {
                        qwertySpAltGrLayerKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertyDeKeyboard == null) {
            qwertyDeKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_de);
            List<Keyboard.Key> keys = qwertyDeKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        qwertyDeShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        qwertyDeAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        qwertyDeCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -22) {
                        qwertyDeAltGrKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertyDeShiftedKeyboard == null) {
            qwertyDeShiftedKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_de_shift);
            List<Keyboard.Key> keys = qwertyDeShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        qwertyDeShiftedShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        qwertyDeShiftedAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        qwertyDeShiftedCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -22) {
                        qwertyDeShiftedAltGrKey = keys.get(i);
                    }
                }
            }
        }

        if (qwertyDeAltGrKeyboard == null) {
            qwertyDeAltGrKeyboard = new Keyboard(sessionActivity, R.xml.qwerty_de_altgr);
            List<Keyboard.Key> keys = qwertyDeAltGrKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == -22) {
                        qwertyDeAltGrLayerKey = keys.get(i);
                    }
                }
            }
        }

        // The keypad layouts are not scanned, and none of the update methods has a case for them.
        if (keypadKeyboard == null) {
            keypadKeyboard = new Keyboard(sessionActivity, R.xml.keypad);
        }

        if (fnKeypadKeyboard == null) {
            fnKeypadKeyboard = new Keyboard(sessionActivity, R.xml.fnkeypad);
        }

        if (specialKeysKeyboard == null) {
            specialKeysKeyboard = new Keyboard(sessionActivity, R.xml.specialkeys);
            List<Keyboard.Key> keys = specialKeysKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == -10) {
                        specialKeysAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        specialKeysCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        specialKeysShiftKey = keys.get(i);
                    }
                }
            }
        }

        if (specialKeysShiftedKeyboard == null) {
            specialKeysShiftedKeyboard = new Keyboard(sessionActivity, R.xml.specialkeys_shift);
            List<Keyboard.Key> keys = specialKeysShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == -10) {
                        specialKeysShiftedAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        specialKeysShiftedCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        specialKeysShiftedShiftKey = keys.get(i);
                    }
                }
            }
        }

        if (fnKeypadLayoutKeyboard == null) {
            fnKeypadLayoutKeyboard = new Keyboard(sessionActivity, R.xml.fn_keypad_keyboard);
            List<Keyboard.Key> keys = fnKeypadLayoutKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == -10) {
                        fnKeypadLayoutAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        fnKeypadLayoutCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        fnKeypadLayoutShiftKey = keys.get(i);
                    }
                }
            }
        }

        if (fnKeypadShiftedLayoutKeyboard == null) {
            fnKeypadShiftedLayoutKeyboard = new Keyboard(sessionActivity, R.xml.fn_keypad_keyboard_shift);
            List<Keyboard.Key> keys = fnKeypadShiftedLayoutKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == -10) {
                        fnKeypadShiftedLayoutAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        fnKeypadShiftedLayoutCtrlKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        fnKeypadShiftedLayoutShiftKey = keys.get(i);
                    }
                }
            }
        }

        // Picks cursor_keyboard_tab when isLegacyDevice is true, and cursor_keyboard otherwise.
        if (cursorKeyboard == null) {
            if (SessionActivity.isLegacyDevice()) {
                cursorKeyboard = new Keyboard(sessionActivity, R.xml.cursor_keyboard_tab);
            } else
                cursorKeyboard = new Keyboard(sessionActivity, R.xml.cursor_keyboard);
        }

        if (azertyKeyboard == null) {
            azertyKeyboard = new Keyboard(sessionActivity, R.xml.azerty);
            List<Keyboard.Key> keys = azertyKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        azertyShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        azertyAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        azertyCtrlKey = keys.get(i);
                    }
                }
            }
        }

        if (azertyShiftedKeyboard == null) {
            azertyShiftedKeyboard = new Keyboard(sessionActivity, R.xml.azerty_shift);
            List<Keyboard.Key> keys = azertyShiftedKeyboard.getKeys();
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    if (keys.get(i).codes[0] == Keyboard.KEYCODE_SHIFT) {
                        azertyShiftedShiftKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -10) {
                        azertyShiftedAltKey = keys.get(i);
                    }
                    if (keys.get(i).codes[0] == -11) {
                        azertyShiftedCtrlKey = keys.get(i);
                    }
                }
            }
        }
    }

    /**
     * Copies the latch flag onto the key's on field. A null key, coming from a layout without that
     * key, is skipped, and the view is not redrawn here.
     */
    private void setAltKeyOn(Keyboard.Key altKey) {
        if (altKey != null) {
            altKey.on = isAltLatched();
        }
    }

    private void setAltGrKeyOn(Keyboard.Key altGrKey) {
        if (altGrKey != null) {
            altGrKey.on = isAltGrLatched();
        }
    }

    /**
     * Lights the AltGr key of the active layout when it is one of the six qwertySp or qwertyDe
     * layouts. A qwertySp match sets the key in the first block; the second block then finds no
     * qwertyDe match and returns, so each key is set once.
     */
    private void updateAltGrKeys() {
        Keyboard.Key key = null;
        if (keyboardView.getKeyboard() == qwertySpKeyboard) {
            key = qwertySpAltGrKey;
            setAltGrKeyOn(key);
        } else if (keyboardView.getKeyboard() == qwertySpShiftedKeyboard) {
            key = qwertySpShiftedAltGrKey;
            setAltGrKeyOn(key);
        } else if (keyboardView.getKeyboard() == qwertySpAltGrKeyboard) {
            key = qwertySpAltGrLayerKey;
            setAltGrKeyOn(key);
        }

        if (keyboardView.getKeyboard() == qwertyDeKeyboard) {
            key = qwertyDeAltGrKey;
        } else if (keyboardView.getKeyboard() == qwertyDeShiftedKeyboard) {
            key = qwertyDeShiftedAltGrKey;
        } else if (keyboardView.getKeyboard() == qwertyDeAltGrKeyboard) {
            key = qwertyDeAltGrLayerKey;
        } else
            return;

        setAltGrKeyOn(key);
    }

    private void setCtrlKeyOn(Keyboard.Key ctrlKey) {
        if (ctrlKey != null) {
            ctrlKey.on = isCtrlLatched();
        }
    }

    /**
     * Called on every refresh, so key previews are on for every layout.
     */
    private void enablePreview() {
        keyboardView.setPreviewEnabled(true);
    }

    /**
     * Any nonzero shiftState marks the layout shifted. State 1 turns the shift key's light off,
     * state 2 turns it on, and state 0 leaves the light alone. Both arguments must be non-null or
     * nothing changes. Example: shiftState 2 on qwertyShiftedKeyboard gives setShifted(true) and
     * the shift key on.
     */
    private void applyShiftState(Keyboard keyboard, Keyboard.Key shiftKey) {

        if ((keyboard != null) && (shiftKey != null)) {
            if (shiftState == 0) {
                keyboard.setShifted(false);
            } else
                keyboard.setShifted(true);
            if (shiftState == 1)
                shiftKey.on = false;
            if (shiftState == 2)
                shiftKey.on = true;
        }

    }

    /**
     * Picks the layout and shift key that match the view's current keyboard. Layouts without a
     * tracked shift key, such as the keypads, the cursor layout and the AltGr layers, return
     * without change.
     */
    private void updateShiftKeys() {
        Keyboard keyboard = null;
        Keyboard.Key key = null;

        if (keyboardView.getKeyboard() == fnQwertyShiftedKeyboard) {
            keyboard = fnQwertyShiftedKeyboard;
            key = fnQwertyShiftShiftKey;
        } else if (keyboardView.getKeyboard() == fnQwertyKeyboard) {
            keyboard = fnQwertyKeyboard;
            key = fnQwertyShiftKey;
        } else if (keyboardView.getKeyboard() == numQwertyShiftedKeyboard) {
            keyboard = numQwertyShiftedKeyboard;
            key = numQwertyShiftedShiftKey;
        } else if (keyboardView.getKeyboard() == numQwertyKeyboard) {
            keyboard = numQwertyKeyboard;
            key = numQwertyShiftKey;
        } else if (keyboardView.getKeyboard() == qwertyKeyboard) {
            keyboard = qwertyKeyboard;
            key = qwertyShiftKey;
        } else if (keyboardView.getKeyboard() == qwertyShiftedKeyboard) {
            keyboard = qwertyShiftedKeyboard;
            key = qwertyShiftedShiftKey;
        } else if (keyboardView.getKeyboard() == symbolsShiftedKeyboard) {
            keyboard = symbolsShiftedKeyboard;
            key = symbolsShiftedShiftKey;
        } else if (keyboardView.getKeyboard() == symbolsKeyboard) {
            keyboard = symbolsKeyboard;
            key = symbolsShiftKey;
        } else if (keyboardView.getKeyboard() == specialKeysKeyboard) {
            keyboard = specialKeysKeyboard;
            key = specialKeysShiftKey;
        } else if (keyboardView.getKeyboard() == specialKeysShiftedKeyboard) {
            keyboard = specialKeysShiftedKeyboard;
            key = specialKeysShiftedShiftKey;
        } else if (keyboardView.getKeyboard() == fnKeypadLayoutKeyboard) {
            keyboard = fnKeypadLayoutKeyboard;
            key = fnKeypadLayoutShiftKey;
        } else if (keyboardView.getKeyboard() == fnKeypadShiftedLayoutKeyboard) {
            keyboard = fnKeypadShiftedLayoutKeyboard;
            key = fnKeypadShiftedLayoutShiftKey;
            // AZERTY Layouts managed below
        } else if (keyboardView.getKeyboard() == azertyKeyboard) {
            keyboard = azertyKeyboard;
            key = azertyShiftKey;
        } else if (keyboardView.getKeyboard() == azertyShiftedKeyboard) { // azerty_shift keyboard
            // the shift state is applied to the base azerty keyboard
            applyShiftState(azertyKeyboard, azertyShiftedShiftKey);
            return;
            // QWERTY Layouts managed below
        } else if (keyboardView.getKeyboard() == qwertySpKeyboard) {
            keyboard = qwertySpKeyboard;
            key = qwertySpShiftKey;
        } else if (keyboardView.getKeyboard() == qwertySpShiftedKeyboard) {
            keyboard = qwertySpShiftedKeyboard;
            key = qwertySpShiftedShiftKey;
        } else if (keyboardView.getKeyboard() == qwertyDeKeyboard) {
            keyboard = qwertyDeKeyboard;
            key = qwertyDeShiftKey;
        } else if (keyboardView.getKeyboard() == qwertyDeShiftedKeyboard) {
            keyboard = qwertyDeShiftedKeyboard;
            key = qwertyDeShiftedShiftKey;
        } else
            return;

        applyShiftState(keyboard, key);
    }

    /**
     * Returns the mode shown, not keyboardMode; after a mode key it can differ from the value last
     * passed to setMode.
     */
    public int getMode() {
        return currentMode;
    }

    public boolean isAltLatched() {
        return altLatched;
    }

    public boolean isAltGrLatched() {
        return altGrLatched;
    }

    public boolean isCtrlLatched() {
        return ctrlLatched;
    }

    /**
     * Turns a key code into a remote key event. playClick plays a click sound. When externalInput
     * is set (text from the scanner or a hardware keyboard), the table path sends the key with no
     * modifiers and returns before the latches are cleared. Every other path that sends something
     * clears Alt and Ctrl, and AltGr when it is latched, after one key.
     */
    public void sendKeyEvent(int code, boolean playClick, boolean externalInput) {
        // keyCode is the language table's value for the raw code. It is looked up before the code
        // is remapped below, so code 10, for example, is looked up as 10 even though it is sent as
        // 13.
        int keyCode;
        if (keyboardMode == 6) {
            keyCode = KeyTables.getAzertyValue(code);

            // Codes in this list are sent as Unicode of the same value, for example 64 gives
            // sendUnicodeKey(64). They skip the table, the click and all later paths, but the
            // latches are cleared as on the normal path.
            List<Integer> supportedChars = Arrays.asList(35, 64, 91, 92, 93, 96, 123, 124, 125, 126);
            if (supportedChars.contains(code)) {

                sessionActivity.sendUnicodeKey(code);
                altLatched = false;
                ctrlLatched = false;
                // refreshKeyboard runs only when AltGr was latched, so that the AltGr layer shown
                // in modes 7 and 8 is swapped back to the base layout.
                if (isAltGrLatched()) {
                    altGrLatched = false;
                    refreshKeyboard();
                }
                updateAltKeys();
                updateCtrlKeys();
                updateAltGrKeys();

                return;
            }
        } else if (keyboardMode == 7) {
            keyCode = KeyTables.getSpanishValue(code);

            // Codes from 8000 up are sent as Unicode and return early. 8364 is sent unchanged, and
            // 8231 and 8241 are sent as the code minus 8000, so 8241 gives 241. Any other code
            // from 8000 up sends nothing but still clears the latches.
            if (code >= 8000) {

                switch (code) {
                    case 8364:
                        sessionActivity.sendUnicodeKey(8364);
                        break;
                    case 8231:
                        sessionActivity.sendUnicodeKey(231);
                        break;
                    case 8241:
                        sessionActivity.sendUnicodeKey(241);
                        break;
                }

                altLatched = false;
                ctrlLatched = false;
                if (isAltGrLatched()) {
                    altGrLatched = false;
                    refreshKeyboard();
                }
                updateAltKeys();
                updateCtrlKeys();
                updateAltGrKeys();
                return;
            }
        } else if (keyboardMode == 8) {

            keyCode = KeyTables.getGermanValue(code);

            // Uses the same scheme as mode 7 with its own list: 8364 is sent unchanged and each
            // other listed code is sent as the code minus 8000, for example 8220 gives 220.
            if (code >= 8000) {
                switch (code) {
                    case 8364:
                        sessionActivity.sendUnicodeKey(8364);
                        break;
                    case 8220:
                        sessionActivity.sendUnicodeKey(220);
                        break;
                    case 8214:
                        sessionActivity.sendUnicodeKey(214);
                        break;
                    case 8196:
                        sessionActivity.sendUnicodeKey(196);
                        break;
                    case 8252:
                        sessionActivity.sendUnicodeKey(252);
                        break;
                    case 8246:
                        sessionActivity.sendUnicodeKey(246);
                        break;
                    case 8228:
                        sessionActivity.sendUnicodeKey(228);
                        break;
                    case 8223:
                        sessionActivity.sendUnicodeKey(223);
                        break;
                }

                altLatched = false;
                ctrlLatched = false;
                if (isAltGrLatched()) {
                    altGrLatched = false;
                    refreshKeyboard();
                }
                updateAltKeys();
                updateCtrlKeys();
                updateAltGrKeys();
                return;
            }
        } else {
            // Every keyboardMode other than 6, 7 and 8, including the starting 0, uses the US
            // table.
            keyCode = KeyTables.getUsValue(code);
        }

        // 10 becomes 13 so that newline keys take the enter path below.
        if (code == 10) code = 13;

        // KEYCODE_CANCEL calls updateKeyboardState(false, false) and sends nothing, so the latches
        // are left as they are.
        if (code == Keyboard.KEYCODE_CANCEL) {
            sessionActivity.updateKeyboardState(false, false);
            return;
        }
        // -7 becomes 9 and KEYCODE_DELETE becomes 8, so both reach the backspace and tab path
        // below.
        if (code == -7) code = 9;

        else if (code == Keyboard.KEYCODE_DELETE) code = 8;

        // -14 and 0 are dropped before the click, and the latches stay set.
        if (code == -14) {
            return;

        } else if (code == 0) {
            return;
        }

        // The click plays at volume 0.5, and audioManager is cached on first use.
        if (playClick) {
            if (audioManager == null) {
                audioManager = (AudioManager) sessionActivity.getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
        }
        // Codes 212 to 235 are lowered by 100 before going to sendKeyWithMapping with the current
        // modifiers, so 212 becomes 112. Codes 236 to 300 match none of the three range branches
        // and go on to the latch and table branches.
        if ((code >= 212) && (code <= 235)) {
            code = (code - 100);
            sessionActivity.sendKeyWithMapping(code, shiftState != 0, altLatched, ctrlLatched);
        } else if ((code >= 4000) && (code <= 5000)) {
            sessionActivity.sendUnicodeKey(code - 4000);
        } else if (code > 300) {
            code = code - 300;
            if ((code == 91) && GlobalApp.getSessionManager().getCurrentEntry().getDisableWindowsKey()) {
                return;
            }
            sessionActivity.sendKeyWithMapping(0x00000100 | code, shiftState != 0, altLatched, ctrlLatched);
        } else if (ctrlLatched) {
            // send the mapped key wrapped in a left control press
            int[] ctrlCodes = KeyMapLoader.toKeyCode(code);
            // Only the first code from KeyMapLoader.toKeyCode is sent, and shiftState is ignored.
            // A null result sends nothing, yet the latches are still cleared below.
            if (ctrlCodes != null) {
                sessionActivity.sendKeyEvent(162, true);
                sessionActivity.sendKeyEvent(ctrlCodes[0], true);
                sessionActivity.sendKeyEvent(ctrlCodes[0], false);
                sessionActivity.sendKeyEvent(162, false);
            }
        } else if (altLatched) {
            // send the key wrapped in a left alt press
            if (keyCode != 0) {
                // Uses the table value rather than the remapped code. A zero keyCode sends
                // nothing, and the Alt latch still ends below.
                sessionActivity.sendKeyEvent(164, true);
                sessionActivity.sendKeyEvent(keyCode, true);
                sessionActivity.sendKeyEvent(keyCode, false);
                sessionActivity.sendKeyEvent(164, false);
            }
        } else if ((code == 8) /* backspace */ || (code == 9) /* tab */ || (code == 13)/* enter */ || (code == 27) /* escape */) {
            // Enter is sent as a bare press and release, without shift. The Ctrl and Alt branches
            // come first, so both latches are false here and backspace, tab and escape carry only
            // shift.
            if (code == 13) {
                sessionActivity.sendKeyEvent(code, true);
                sessionActivity.sendKeyEvent(code, false);

            } else
                sessionActivity.sendKeyWithModifiers(code, shiftState != 0, altLatched, ctrlLatched);
        } else {
            // For the US table the flag bits in keyCode choose how the key goes out, and a zero
            // keyCode sends the raw code as Unicode. The 0xfffffff mask drops the flag bits, so
            // 0x20000041 goes out as 0x41 with shift forced on.
            if (keyboardMode != 6 && keyboardMode != 7 && keyboardMode != 8) {
                if (keyCode == 0) sessionActivity.sendUnicodeKey(code);
                else if ((keyCode & 0x20000000) != 0) {
                    // flagged to be sent shifted
                    sessionActivity.sendKeyWithModifiers(keyCode & 0xfffffff, true, altLatched, ctrlLatched);
                } else if ((keyCode & 0x10000000) != 0) {
                    // flagged to be sent unshifted
                    sessionActivity.sendKeyWithModifiers(keyCode & 0xfffffff, false, altLatched, ctrlLatched);
                } else if ((keyCode & 0x80000000) != 0) {
                    // flagged to be sent as unicode
                    sessionActivity.sendUnicodeKey(keyCode & 0xfffffff);
                } else {
                    // Only this unflagged path checks externalInput. Flagged keys and all the
                    // other paths send with the latched modifiers even for external input.
                    if (externalInput) {
                        sessionActivity.sendKeyWithModifiers(keyCode & 0xfffffff, false, false, false);
                        return;
                    } else
                        sessionActivity.sendKeyWithModifiers(keyCode & 0xfffffff, shiftState != 0, altLatched, ctrlLatched);
                }
            } else {
                // The three language tables use only the 0x20000000 bit, as the shift argument,
                // and the mask removes it from the value sent. A zero keyCode sends the raw code
                // as Unicode.
                if (keyCode == 0) {
                    sessionActivity.sendUnicodeKey(code);
                } else
                    sessionActivity.sendKeyWithModifiers(keyCode & 0xfffffff, (keyCode & 0x20000000) != 0, altLatched, ctrlLatched);
            }
        }

        // One-shot modifiers end after every key sent. All three kinds of lights are updated after
        // clearing, so the view keeps in step with the fields.
        altLatched = false;
        ctrlLatched = false;
        if (isAltGrLatched()) {
            altGrLatched = false;
            refreshKeyboard();
        }

        updateAltKeys();
        updateCtrlKeys();
        updateAltGrKeys();
    }

    /**
     * Clears every layout and rebuilds them, for example after the display has changed. Only the
     * fields set to null here are reloaded, because initKeyboards skips fields that are not null.
     */
    public void resetKeyboards() {
        symbolsKeyboard = null;
        symbolsShiftedKeyboard = null;

        fnQwertyKeyboard = null;
        fnQwertyShiftedKeyboard = null;
        numQwertyKeyboard = null;
        numQwertyShiftedKeyboard = null;
        qwertyKeyboard = null;
        qwertyShiftedKeyboard = null;
        keypadKeyboard = null;
        fnKeypadKeyboard = null;
        specialKeysKeyboard = null;
        specialKeysShiftedKeyboard = null;

        cursorKeyboard = null;

        azertyKeyboard = null;
        azertyShiftedKeyboard = null;

        qwertySpKeyboard = null;
        qwertySpShiftedKeyboard = null;
        qwertySpAltGrKeyboard = null;

        qwertyDeKeyboard = null;
        qwertyDeShiftedKeyboard = null;
        qwertyDeAltGrKeyboard = null;

        fnKeypadLayoutKeyboard = null;
        fnKeypadShiftedLayoutKeyboard = null;

        // The key references are replaced by the rescans. Until refreshKeyboard runs, the view
        // still holds an old layout object that no field matches, so the update methods do
        // nothing.
        initKeyboards();
    }

    /**
     * Lights the Alt key of the shown layout from altLatched. The symbols, keypad and cursor
     * layouts and the AltGr layers have no entry here and return.
     */
    public void updateAltKeys() {
        Keyboard.Key key = null;

        if (keyboardView.getKeyboard() == qwertyShiftedKeyboard) {
            key = qwertyShiftedAltKey;
        } else if (keyboardView.getKeyboard() == qwertyKeyboard) {
            key = qwertyAltKey;
        } else if (keyboardView.getKeyboard() == fnQwertyShiftedKeyboard) {
            key = fnQwertyShiftAltKey;
        } else if (keyboardView.getKeyboard() == fnQwertyKeyboard) {
            key = fnQwertyAltKey;
        } else if (keyboardView.getKeyboard() == numQwertyShiftedKeyboard) {
            key = numQwertyShiftedAltKey;
        } else if (keyboardView.getKeyboard() == numQwertyKeyboard) {
            key = numQwertyAltKey;
        } else if (keyboardView.getKeyboard() == specialKeysKeyboard) {
            key = specialKeysAltKey;
        } else if (keyboardView.getKeyboard() == specialKeysShiftedKeyboard) {
            key = specialKeysShiftedAltKey;
        } else if (keyboardView.getKeyboard() == fnKeypadShiftedLayoutKeyboard) {
            key = fnKeypadShiftedLayoutAltKey;
        } else if (keyboardView.getKeyboard() == fnKeypadLayoutKeyboard) {
            key = fnKeypadLayoutAltKey;
        } else if (keyboardView.getKeyboard() == azertyKeyboard) {
            key = azertyAltKey;
        } else if (keyboardView.getKeyboard() == azertyShiftedKeyboard) {
            key = azertyShiftedAltKey;
        } else if (keyboardView.getKeyboard() == qwertySpKeyboard) {
            key = qwertySpAltKey;
        } else if (keyboardView.getKeyboard() == qwertySpShiftedKeyboard) {
            key = qwertySpShiftedAltKey;
        } else if (keyboardView.getKeyboard() == qwertyDeKeyboard) {
            key = qwertyDeAltKey;
        } else if (keyboardView.getKeyboard() == qwertyDeShiftedKeyboard) {
            key = qwertyDeShiftedAltKey;
        } else
            return;

        setAltKeyOn(key);
    }

    /**
     * Uses the same lookup as updateAltKeys, but for the Ctrl key and ctrlLatched, and covers the
     * same sixteen layouts.
     */
    public void updateCtrlKeys() {
        Keyboard.Key key = null;

        if (keyboardView.getKeyboard() == qwertyKeyboard) {
            key = qwertyCtrlKey;
        } else if (keyboardView.getKeyboard() == qwertyShiftedKeyboard) {
            key = qwertyShiftedCtrlKey;
        } else if (keyboardView.getKeyboard() == azertyKeyboard) {
            key = azertyCtrlKey;
        } else if (keyboardView.getKeyboard() == azertyShiftedKeyboard) {
            key = azertyShiftedCtrlKey;
        } else if (keyboardView.getKeyboard() == qwertySpKeyboard) {
            key = qwertySpCtrlKey;
        } else if (keyboardView.getKeyboard() == qwertySpShiftedKeyboard) {
            key = qwertySpShiftedCtrlKey;
        } else if (keyboardView.getKeyboard() == qwertyDeKeyboard) {
            key = qwertyDeCtrlKey;
        } else if (keyboardView.getKeyboard() == qwertyDeShiftedKeyboard) {
            key = qwertyDeShiftedCtrlKey;
        } else if (keyboardView.getKeyboard() == specialKeysKeyboard) {
            key = specialKeysCtrlKey;
        } else if (keyboardView.getKeyboard() == specialKeysShiftedKeyboard) {
            key = specialKeysShiftedCtrlKey;

        } else if (keyboardView.getKeyboard() == fnQwertyKeyboard) {
            key = fnQwertyCtrlKey;
        } else if (keyboardView.getKeyboard() == fnQwertyShiftedKeyboard) {
            key = fnQwertyShiftCtrlKey;
        } else if (keyboardView.getKeyboard() == numQwertyKeyboard) {
            key = numQwertyCtrlKey;
        } else if (keyboardView.getKeyboard() == numQwertyShiftedKeyboard) {
            key = numQwertyShiftedCtrlKey;
        } else if (keyboardView.getKeyboard() == fnKeypadLayoutKeyboard) {
            key = fnKeypadLayoutCtrlKey;
        } else if (keyboardView.getKeyboard() == fnKeypadShiftedLayoutKeyboard) {
            key = fnKeypadShiftedLayoutCtrlKey;
        } else
            return;

        setCtrlKeyOn(key);
    }

    /**
     * Sets both the language table and the shown mode, then redraws. Any mode but 12 makes 5 the
     * locked mode, so code -19 later shows the fnKeypadLayout layouts; for example setMode(6)
     * shows the azerty layouts and leaves lockedMode at 5.
     */
    public void setMode(int mode) {
        this.keyboardMode = mode;
        lockedMode = (mode != 12 ? 5 : 12);
        currentMode = mode;
        refreshKeyboard();
    }

    /**
     * Maps currentMode to a layout: 12 special keys, 7 qwertySp, 8 qwertyDe, 11 cursor, 3
     * fnQwerty, 1 numQwerty, 2 keypad, 4 fnKeypad, 10 symbols, 6 azerty, 5 fnKeypadLayout, and
     * anything else qwerty. Where a shifted variant exists, any nonzero shiftState picks it. In
     * modes 7 and 8 a latched AltGr picks the AltGr layer first, whatever the shift state.
     */
    public void refreshKeyboard() {
        switch (currentMode) {
            case 12:
                if (shiftState == 0) {
                    // The view is looked up again in every branch, so keyboardView follows
                    // whatever view R.id.keyboard finds at that moment.
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(specialKeysKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(specialKeysShiftedKeyboard);
                }

                break;
            case 7:
                if (!isAltGrLatched()) {
                    if (shiftState == 0) {
                        keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                        keyboardView.setKeyboard(qwertySpKeyboard);
                    } else {
                        keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                        keyboardView.setKeyboard(qwertySpShiftedKeyboard);
                    }
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(qwertySpAltGrKeyboard);
                }
                break;
            case 8:
                if (!isAltGrLatched()) {
                    if (shiftState == 0) {
                        keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                        keyboardView.setKeyboard(qwertyDeKeyboard);
                    } else {
                        keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                        keyboardView.setKeyboard(qwertyDeShiftedKeyboard);
                    }
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(qwertyDeAltGrKeyboard);
                }
                break;
            case 11:
                keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                keyboardView.setKeyboard(cursorKeyboard);
                break;
            case 3:
                if (shiftState == 0) {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(fnQwertyKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(fnQwertyShiftedKeyboard);
                }

                break;
            case 1:
                if (shiftState == 0) {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(numQwertyKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(numQwertyShiftedKeyboard);
                }
                break;
            case 2:
                keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                keyboardView.setKeyboard(keypadKeyboard);
                break;
            case 4:
                keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                keyboardView.setKeyboard(fnKeypadKeyboard);
                break;
            case 10:
                if (shiftState == 0) {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(symbolsKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(symbolsShiftedKeyboard);
                }
                break;
            case 6:
                if (shiftState == 0) {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(azertyKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(azertyShiftedKeyboard);
                }
                break;
            case 5:
                if (shiftState == 0) {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(fnKeypadLayoutKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(fnKeypadShiftedLayoutKeyboard);
                }
                break;
            default:
                if (shiftState == 0) {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(qwertyKeyboard);
                } else {
                    keyboardView = (ERDPKeyboardView) sessionActivity.findViewById(R.id.keyboard);
                    keyboardView.setKeyboard(qwertyShiftedKeyboard);
                }
                break;
        }

        // The listener is set again after every swap. The lights are updated last because each
        // update method matches against the layout just set.
        enablePreview();
        keyboardView.setOnKeyboardActionListener(this);
        updateShiftKeys();
        updateAltKeys();
        updateCtrlKeys();
        updateAltGrKeys();
    }

    /**
     * Mode codes change currentMode and fall through to refreshKeyboard. The Alt and Ctrl codes
     * only toggle and relight, returning without a layout swap, while AltGr also refreshes so that
     * modes 7 and 8 can switch to or from their AltGr layer. Any code without a case is sent to
     * the remote side with a click.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            // toggleAltGrLatched can also clear Alt and Ctrl, so all three kinds of lights are
            // updated before the refresh swaps the layout.
            case -22:
                toggleAltGrLatched();
                updateAltKeys();
                updateCtrlKeys();
                updateAltGrKeys();
                break;
            case -21:
                previousMode = currentMode;
                currentMode = -21;
                break;
            case -20:
                previousMode = currentMode;
                currentMode = -20;
                break;
            case -19:
                // -19 returns to lockedMode without saving the current mode, so a later -12 goes
                // back to the mode saved before it.
                currentMode = lockedMode;
                break;
            case -18:
                // -18 and -15 also set lockedMode, so -19 later returns to whichever of these two
                // modes was chosen last.
                lockedMode = 5;
                previousMode = currentMode;
                currentMode = 5;
                break;
            case -17:
                previousMode = currentMode;
                currentMode = 6;
                break;
            case -16:
                // -16 shows the cursor layout without saving previousMode.
                currentMode = 11;
                break;
            case -15:
                lockedMode = 12;
                previousMode = currentMode;
                currentMode = 12;
                break;
            case -12:
                // -12 leaves previousMode unchanged, so pressing it twice stays in the same mode.
                currentMode = previousMode;
                break;
            case -11:
                toggleCtrlLatched();
                updateAltKeys();
                updateCtrlKeys();
                updateAltGrKeys();
                return;
            case -10:
                toggleAltLatched();
                updateAltKeys();
                updateCtrlKeys();
                updateAltGrKeys();
                return;
            case -9:
                previousMode = currentMode;
                currentMode = 0;
                break;
            case -8:
                // Coming from symbols, previousMode keeps the mode from before symbols, so -12
                // from the keypad skips symbols. For example: qwerty (0), then -4 gives 10 with
                // previousMode 0, then -8 gives 2 with previousMode still 0, and -12 returns to 0.
                if (currentMode != 10) {
                    previousMode = currentMode;
                }
                currentMode = 2;
                break;
            case -6:
                previousMode = currentMode;
                currentMode = 3;
                break;
            case -4:
                previousMode = currentMode;
                currentMode = 10;
                break;
            case -2:
                previousMode = currentMode;
                currentMode = 1;
                break;
            case Keyboard.KEYCODE_SHIFT:
                // cycles through off, single shift and shift lock
                shiftState++;
                // Trace: 0 to 1 refreshes to the shifted layout. 1 to 2 returns early, so the
                // layout stays shifted without a refresh. From 2 the state wraps to 0 and
                // refreshes back.
                if (shiftState > 2) shiftState = 0;
                if (shiftState > 1) return;
                break;
            default:
                // After a key, one-shot shift drops to 0 and the layout refreshes to unshifted.
                // With shift off or locked, no refresh happens.
                sendKeyEvent(primaryCode, true, false);
                if (shiftState == 1) {
                    shiftState = 0;
                } else return;
                break;
        }
        refreshKeyboard();
    }

    /**
     * The press, release, text and swipe callbacks are required by the listener interface and do
     * nothing; only onKey drives this keyboard.
     */
    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    /**
     * Flips Alt, and turning it on clears Ctrl so the two never stay latched together. Lights are
     * not updated here, so callers have to run the update methods.
     */
    public void toggleAltLatched() {
        if (altLatched) {
            altLatched = false;
        } else altLatched = true;
        if (ctrlLatched && altLatched) ctrlLatched = false;
    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeUp() {

    }

    /**
     * Flips AltGr and clears Alt and Ctrl in both directions. The layout does not change until
     * refreshKeyboard runs, which onKey does after code -22.
     */
    public void toggleAltGrLatched() {
        if (altGrLatched) {
            altGrLatched = false;
        } else altGrLatched = true;
        if (altLatched || ctrlLatched) {
            altLatched = false;
            ctrlLatched = false;
        }
    }

    /**
     * Works like toggleAltLatched in reverse: turning Ctrl on clears Alt, and lights are left for
     * the caller to update.
     */
    public void toggleCtrlLatched() {
        if (ctrlLatched) {
            ctrlLatched = false;
        } else
            ctrlLatched = true;
        if (altLatched && ctrlLatched) altLatched = false;
    }
}
