/*
 * Receives a PermissionDialog's result: true after a grant tap, false otherwise.
 */
package com.dranolio.karaokemode;

public interface PermissionListener {
    void onPermissionResult(boolean granted);
}
