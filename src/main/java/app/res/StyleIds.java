/*
 * Holds integer codes for mode, size, position and alignment, plus arrays of attribute ids. MODE
 * and SIZE both use 0 and 1, so a bare value does not say which group it belongs to. POS and ALIGN
 * run from 2 to 6 and do not clash with each other or with those.
 */
package app.res;

public final class StyleIds {
    /**
     * MODE_OFF and SIZE_SMALL are both 0, and MODE_ON and SIZE_LARGE are both 1.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_LARGE = 1;
    /**
     * Positions take 2 to 4 and alignments take 5 and 6, so the five values stay distinct.
     */
    public static final int POS_LEFT = 2;
    public static final int POS_CENTER = 3;
    public static final int POS_RIGHT = 4;
    public static final int ALIGN_TOP = 5;
    public static final int ALIGN_BOTTOM = 6;
    /**
     * Readers find each attribute by its index in the array, so reordering or inserting an entry
     * moves the index of every entry after it.
     */
    public static final int[] BUTTON_ATTRS = {
    		16843173,
    		16843551,
    		2130903079
    };
    public static final int[] LIST_ATTRS = {
    		2130903309,
    		2130903463
    };
    public static final int[] SWITCH_ATTRS = {
    		16842931,
    		2130903314,
    		2130903315,
    		2130903316,
    		2130903360,
    		2130903369,
    		2130903370
    };
    public static final int[] SEEKBAR_ATTRS = {
    		2130903257,
    		2130903258,
    		2130903259,
    		2130903260,
    		2130903261,
    		2130903262
    };
    public static final int[] TEXT_ATTRS = {
    		16844082,
    		16844083,
    		16844095,
    		16844143,
    		16844144,
    		2130903255,
    		2130903263,
    		2130903264,
    		2130903265,
    		2130903561
    };
    public static final int[] VIEW_ATTRS = {
    		16843165,
    		16843166,
    		16843169,
    		16843170,
    		16843171,
    		16843172,
    		16843265,
    		16843275,
    		16844048,
    		16844049,
    		16844050,
    		16844051
    };
    /**
     * Starts with the same id as BUTTON_ATTRS.
     */
    public static final int[] IMAGE_ATTRS = {
    		16843173,
    		16844052
    };
}
