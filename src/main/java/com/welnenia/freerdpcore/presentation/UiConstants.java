/*
 * Holds UI constants; the class currently declares no members.
 */
package com.welnenia.freerdpcore.presentation;

public final class UiConstants
{
}
