/*
 * Holds a single integer resource id constant, MAIN_ID, for other code to use.
 */
package app.res;

public final class ResIds {
    public static final int MAIN_ID = 2131689989;
}
