/*
 * One shared static array of the permission names for writing external storage and for fine
 * location.
 */
package com.elleren;

import android.Manifest;

public enum  Permissions {

    INSTANCE;

    public static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
}
