/*
 * Callback interface that receives a single changed boolean flag value.
 */
package com.dranolio.karaokemode;

interface FlagListener {
    void onFlagChanged(boolean flag);
}
