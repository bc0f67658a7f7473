/*
 * Callback taking a preference key and its new boolean value.
 */
package com.dranolio.karaokemode;

public interface PrefChangeListener {
    void onPrefChanged(String key, boolean value);
}
