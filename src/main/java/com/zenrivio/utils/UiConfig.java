package com.zenrivio.utils;

/**
 * The version of the home screen's card UI that this build shows (7: cards only, 8: cards and the
 * widget area).
 */
public final class UiConfig {

    public static int uiVersion = 8;

    private UiConfig() {
    }
}
